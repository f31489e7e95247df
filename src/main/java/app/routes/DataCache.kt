package app.routes

import android.content.Context
import android.util.LruCache

/**
 * Data derived from stored tracks (such as their reduced point lists), kept in memory by track id.
 * TrackDatabase drops the entries of deleted tracks.
 */
class DataCache private constructor() {

    private val entries = LruCache<Long, Any>(32)

    fun get(trackId: Long): Any? = entries.get(trackId)

    fun put(trackId: Long, data: Any) {
        entries.put(trackId, data)
    }

    fun remove(trackId: Long): Any? = entries.remove(trackId)

    companion object {
        private val instance = DataCache()

        fun get(@Suppress("UNUSED_PARAMETER") ctx: Context): DataCache = instance
    }
}

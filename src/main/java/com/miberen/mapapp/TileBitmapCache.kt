package com.miberen.mapapp

/**
 * Keeps references to the last used [BitmapTile]s in a [LruMap].
 */
class TileBitmapCache(size: Int) : MapCache {

    /** LRU map created with twice the given [size] */
    private val cache: LruMap = LruMap(size * 2)

    fun getBitmap(tileHash: String): BitmapTile? {
        // Every access holds the cache lock, so reads, puts and clear never interleave.
        synchronized(cache) { return cache.get(tileHash) as BitmapTile? }
    }

    override fun putItem(aUrl: String, bmp: BitmapTile) {
        synchronized(cache) {
            cache.put(aUrl, bmp)
        }
    }

    override fun clear() {
        synchronized(cache) {
            // Tiles handed out earlier are recycled too, so callers must not draw them after
            // clear.
            val iterator: Iterator<Any> = cache.values.iterator()
            while (iterator.hasNext()) {
                (iterator.next() as BitmapTile).recycle()
            }
            cache.clear()
            System.gc()
        }
    }
}

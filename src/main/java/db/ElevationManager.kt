package db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import app.routes.ElevationDataSource
import app.routes.TrackDatabase
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.LazyValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.ElevationDataSet

/**
 * Elevation profiles of tracks and track segments fetched from the elevation web service
 * (track_elevation.db): fetched once, stored per track and segment, read back and deleted.
 */
class ElevationManager private constructor(context: Context) {

    private val appContext = context.applicationContext

    private val database: SQLiteDatabase = object : SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "track_id INTEGER NOT NULL,segment INTEGER NOT NULL,time INTEGER,points TEXT NOT NULL);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    /**
     * Asks the service for the heights of the track's (or segment's) points and stores them; [cb]
     * gets the profile on the main thread, null if the service gave none.
     */
    fun fetchElevation(trackId: Long, segment: Int, cb: (ElevationDataSet?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            cb(withContext(Dispatchers.IO) { fetch(trackId, segment) })
        }
    }

    private fun fetch(trackId: Long, segment: Int): ElevationDataSet? {
        val track = TrackDatabase.getOrCreate(appContext).getTrack(trackId, segment) ?: return null
        val points = track.segments.flatMap { it.points.orEmpty() }
        if (points.isEmpty()) return null
        val response = ElevationApi.postPoints(appContext, points) ?: return null
        return try {
            val arr = ElevationDataSource.heightsOf(points, response) ?: return null
            database.delete(TABLE, "track_id=? AND segment=?", arrayOf(trackId.toString(), segment.toString()))
            database.insert(TABLE, null, ContentValues().apply {
                put("track_id", trackId)
                put("segment", segment)
                put("time", System.currentTimeMillis())
                put("points", arr.toString())
            })
            toDataSet(arr.toString())
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    /** The stored profile of the track (segment -1) or segment, null if none was fetched. */
    fun getStoredElevation(trackId: Long, segment: Int): ElevationDataSet? =
        database.query(TABLE, arrayOf("points"), "track_id=? AND segment=?", arrayOf(trackId.toString(), segment.toString()),
            null, null, "_id DESC", "1").use { c -> if (c.moveToFirst()) toDataSet(c.getString(0)) else null }

    /** Deletes the stored profile; true if there was one. */
    fun deleteElevation(trackId: Long, segment: Int): Boolean =
        database.delete(TABLE, "track_id=? AND segment=?", arrayOf(trackId.toString(), segment.toString())) > 0

    private fun toDataSet(json: String): ElevationDataSet = ElevationDataSource.dataSetOf(json, SOURCE_SERVICE)

    companion object : LazyValue<ElevationManager>(::ElevationManager) {
        private const val DB_NAME = "track_elevation.db"
        private const val TABLE = "profiles"

        /** Heights from the web service (the details screen fetches no second time). */
        private const val SOURCE_SERVICE = 2
    }
}

package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.LazyValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sensors.ElevationDataSet
import sensors.GeoPoint
import sensors.GeoPoint3

/**
 * Elevation profiles of routes (elevation.db). The heights of a route's points come from the web
 * service; the stored profile's id is written to the route's "elev" column.
 */
class ElevationDataSource private constructor(context: Context) {

    private val appContext = context.applicationContext

    private val database: SQLiteDatabase = object : SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "route_id INTEGER NOT NULL,time INTEGER,points TEXT NOT NULL);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    fun interface Callback {
        fun onResult(result: Result)
    }

    /** The answer of the service for a route: its points with their heights, as JSON. */
    class Result(private val status: Status, private val data: String?, private val errorMessage: String?) {
        enum class Status { OK, ERROR }

        fun getStatus(): Status = status
        fun getData(): String? = data
        fun getErrorMessage(): String? = errorMessage
    }

    /**
     * Asks the service for the heights of the route's points; the callback runs on the main thread.
     */
    fun requestElevationData(routeId: Long, callback: Callback) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { fetch(routeId) }
            callback.onResult(result)
        }
    }

    private fun fetch(routeId: Long): Result {
        val points = RouteStore.getInstance(appContext).getPoints(routeId)
        if (points.isNullOrEmpty()) return Result(Result.Status.ERROR, null, null)
        val response = ElevationApi.postPoints(appContext, points)
            ?: return Result(Result.Status.ERROR, null, null)
        return try {
            val arr = heightsOf(points, response) ?: return Result(Result.Status.ERROR, null, null)
            Result(Result.Status.OK, JSONObject().put("routeId", routeId).put("points", arr).toString(), null)
        } catch (e: Exception) {
            Logger.report(e)
            Result(Result.Status.ERROR, null, e.message)
        }
    }

    /** Stores the profile of a service answer and returns it; null if the data can't be read. */
    fun loadElevationDataSet(data: String?): ElevationDataSet? {
        data ?: return null
        return try {
            val jo = JSONObject(data)
            val routeId = jo.getLong("routeId")
            val points = jo.getJSONArray("points").toString()
            val id = database.insert(TABLE, null, ContentValues().apply {
                put("route_id", routeId)
                put("time", System.currentTimeMillis())
                put("points", points)
            })
            if (id != -1L) {
                RouteStore.getInstance(appContext).updateRouteValues(routeId, ContentValues().apply { put("elev", id) })
            }
            toDataSet(points)
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    /** The newest stored profile of the route. */
    fun getCachedElevationDataSet(routeId: Long): ElevationDataSet? =
        database.query(TABLE, arrayOf("points"), "route_id=?", arrayOf(routeId.toString()), null, null, "_id DESC", "1")
            .use { c -> if (c.moveToFirst()) toDataSet(c.getString(0)) else null }

    /** The stored profile with the given id. */
    fun getElevationDataSet(elevId: Long): ElevationDataSet? =
        database.query(TABLE, arrayOf("points"), "_id=?", arrayOf(elevId.toString()), null, null, null)
            .use { c -> if (c.moveToFirst()) toDataSet(c.getString(0)) else null }

    private fun toDataSet(json: String): ElevationDataSet = dataSetOf(json, SOURCE_SERVICE)

    companion object : LazyValue<ElevationDataSource>(::ElevationDataSource) {
        private const val DB_NAME = "elevation.db"
        private const val TABLE = "profiles"
        private const val SOURCE_SERVICE = 1

        /** The service's answer for [points] as a JSON array of [lat, lon, height], null if it gives not one height a point. */
        fun heightsOf(points: List<GeoPoint3>, response: String): JSONArray? {
            val heights = JSONObject(response).getJSONArray("result")
            if (heights.length() != points.size) return null
            val arr = JSONArray()
            for (i in points.indices) {
                val h = heights.get(i)
                val height = if (h is JSONObject) h.getDouble("height") else heights.getDouble(i)
                arr.put(JSONArray().put(points[i].latitude).put(points[i].longitude).put(height))
            }
            return arr
        }

        /** A profile stored as a JSON array of [lat, lon, elevation] points, with the source it came from. */
        fun dataSetOf(json: String, source: Int): ElevationDataSet {
            val arr = JSONArray(json)
            val path = ArrayList<GeoPoint>(arr.length())
            for (i in 0 until arr.length()) {
                val p = arr.getJSONArray(i)
                path.add(GeoPoint(p.getDouble(0), p.getDouble(1), p.getDouble(2).toFloat()))
            }
            return ElevationDataSet().also {
                it.setElevationSource(source)
                it.setPoints(path, null)
            }
        }
    }
}

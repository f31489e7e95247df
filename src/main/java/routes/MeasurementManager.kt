package routes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import sensors.GeoPoint
import sensors.Measurement

/**
 * The stored measurements (measurements.db): name, kind (0 a measurement, else a track), time, note
 * and the thumbnail shown in the list, and the measured points. Newest first.
 */
class MeasurementManager private constructor(context: Context) {

    private val database: SQLiteDatabase =
        object : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT,type INTEGER DEFAULT 0,time INTEGER,note TEXT,thumbnail INTEGER DEFAULT -1,points TEXT);")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase

    fun load(): List<Measurement> = query(null, null)

    fun getMeasurement(id: Long): Measurement? = query("_id=?", arrayOf(id.toString())).firstOrNull()

    /** Writes name, kind, time, note and thumbnail of [m]; returns the number of rows changed. */
    fun update(m: Measurement): Int = database.update(TABLE, values(m), "_id=?", arrayOf(m.id.toString()))

    /** Returns the number of measurements deleted. */
    fun delete(vararg ids: Long?): Int {
        var count = 0
        ids.filterNotNull().forEach { count += database.delete(TABLE, "_id=?", arrayOf(it.toString())) }
        return count
    }

    /**
     * Stores a new measurement (kind 0) of the given points, its thumbnail drawn from its own points;
     * returns its id, -1 on failure.
     */
    fun insert(name: String, points: List<GeoPoint>): Long = database.insert(TABLE, null, ContentValues().apply {
        put("name", name)
        put("type", 0)
        put("time", System.currentTimeMillis())
        put("points", points.joinToString(";") { "${it.latitude},${it.longitude}" })
    }).also { id ->
        if (id != -1L) database.update(TABLE, ContentValues().apply { put("thumbnail", id) }, "_id=?", arrayOf(id.toString()))
    }

    /** The points of the measurement, null if it is not stored or has none. */
    fun getPoints(id: Long): List<GeoPoint>? =
        database.query(TABLE, arrayOf("points"), "_id=?", arrayOf(id.toString()), null, null, null).use { c ->
            if (!c.moveToFirst() || c.isNull(0) || c.getString(0).isEmpty()) null
            else c.getString(0).split(";").map { p ->
                val (lat, lon) = p.split(",")
                GeoPoint(lat.toDouble(), lon.toDouble())
            }
        }

    private fun values(m: Measurement) = ContentValues().apply {
        put("name", m.name)
        put("type", m.type)
        put("time", m.time)
        put("note", m.note)
        put("thumbnail", m.thumbnailId)
    }

    private fun query(selection: String?, args: Array<String>?): List<Measurement> {
        val list = ArrayList<Measurement>()
        database.query(TABLE, arrayOf("_id", "name", "type", "time", "note", "thumbnail"), selection, args,
            null, null, "time DESC").use { c ->
            while (c.moveToNext()) {
                list.add(Measurement(c.getLong(0), c.getString(1) ?: "", c.getInt(2), c.getLong(3),
                    c.getString(4), c.getLong(5)))
            }
        }
        return list
    }

    companion object {
        private const val DB_NAME = "measurements.db"
        private const val TABLE = "measurements"

        @Volatile
        private var instance: MeasurementManager? = null

        fun getInstance(ctx: Context): MeasurementManager =
            instance ?: synchronized(this) { instance ?: MeasurementManager(ctx).also { instance = it } }

        /** Closes the store; the next [getInstance] opens it again. */
        fun clearInstance() = synchronized(this) {
            instance?.database?.close()
            instance = null
        }
    }
}

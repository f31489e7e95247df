/*
 * Keeps a SQLite table of shape files in step with the shapes/ folder and hands its rows out as
 * ShapeItem lists. sync compares the folder's file paths with the stored paths, deletes rows whose
 * file is gone and inserts rows for new files, reading GeoJSON files for their bounds, collection
 * flag and description. searchShapes runs sync first, so lookups by id and deletion see the folder
 * as it is now; updateName does not sync.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.SQLiteDbCache
import com.miberen.mapapp.ShapeItem
import org.json.JSONArray
import org.json.JSONObject
import sensors.BoundingBox
import java.io.File

/**
 * The vector shapes (shapes.db): one row for each file of the shapes/ folder, with the name and
 * description the user gave it and, for GeoJSON files, the area its coordinates cover.
 */
class ShapesManager private constructor(context: Context) : DatabaseProvider {

    private val appContext = context.applicationContext

    override val database: SQLiteDatabase = object : SQLiteOpenHelper(appContext, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT,desc TEXT,time INTEGER,path TEXT UNIQUE NOT NULL,north DOUBLE,east DOUBLE," +
                    "south DOUBLE,west DOUBLE,collection INTEGER DEFAULT 0,global_id INTEGER DEFAULT -1);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase

    /** Adds rows for new files of the shapes/ folder and drops those whose file is gone. */
    fun sync() {
        // listFiles gives null when the folder is missing or unreadable; that counts as no files,
        // so the next steps delete every stored row.
        val files = AppStorageHelper.getShapesDir(appContext).listFiles()?.filter { it.isFile } ?: emptyList()
        val paths = files.map { it.absolutePath }.toSet()
        val known = HashSet<String>()
        database.query(TABLE, arrayOf("path"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) known.add(c.getString(0))
        }
        // Rows go by path, so a renamed file loses its stored name and description and comes back
        // as a new row named after the file.
        known.filter { it !in paths }.forEach { database.delete(TABLE, "path=?", arrayOf(it)) }
        files.filter { it.absolutePath !in known }.forEach { f ->
            val cv = ContentValues()
            cv.put("name", f.nameWithoutExtension)
            cv.put("time", f.lastModified())
            cv.put("path", f.absolutePath)
            // readGeoJson only adds columns; if it fails or skips the file, the row is still
            // inserted with name, time and path and null bounds.
            readGeoJson(f, cv)
            database.insert(TABLE, null, cv)
        }
    }

    private fun readGeoJson(f: File, cv: ContentValues) {
        // The extension test ignores case, so "Area.GEOJSON" is read, while any other file keeps
        // only name, time and path.
        if (!f.name.endsWith(".geojson", true) && !f.name.endsWith(".json", true)) return
        try {
            val root = JSONObject(f.readText())
            val box = BoundingBox()
            collect(root, box)
            // A box with no coordinates leaves the four bound columns null, and fromCursor turns
            // that into a null bbox.
            if (!box.isEmpty) {
                cv.put("north", box.north); cv.put("east", box.east); cv.put("south", box.south); cv.put("west", box.west)
            }
            val features = root.optJSONArray("features")
            // A FeatureCollection holding a single feature counts as 0; only more than one feature
            // gives 1.
            cv.put("collection", if (features != null && features.length() > 1) 1 else 0)
            root.optJSONObject("properties")?.optString("description")?.takeIf { it.isNotEmpty() }?.let { cv.put("desc", it) }
        } catch (e: Exception) {
            Logger.report(e)
        }
    }

    /** Extends [box] by every [lon, lat] pair found below "coordinates". */
    private fun collect(node: Any?, box: BoundingBox, inCoords: Boolean = false) {
        // Once a key named "coordinates" has been passed, any array whose first two entries are
        // numbers is a position in GeoJSON's longitude, latitude order. For example, [13.4, 52.5]
        // extends the box by latitude 52.5 and longitude 13.4, while nested arrays such as rings
        // are walked entry by entry.
        when (node) {
            is JSONObject -> node.keys().forEach { k -> collect(node.get(k), box, inCoords || k == "coordinates") }
            is JSONArray -> if (inCoords && node.length() >= 2 && node.get(0) is Number && node.get(1) is Number) {
                box.extend(node.getDouble(1), node.getDouble(0))
            } else {
                for (i in 0 until node.length()) collect(node.get(i), box, inCoords)
            }
        }
    }

    fun searchShapes(selection: String?, selectionArgs: Array<String>?): ArrayList<ShapeItem> {
        sync()
        val list = ArrayList<ShapeItem>()
        database.query(TABLE, null, selection, selectionArgs, null, null, "name").use { c ->
            while (c.moveToNext()) list.add(fromCursor(c))
        }
        return list
    }

    fun getShapesByIds(ids: LongArray): List<ShapeItem> {
        if (ids.isEmpty()) return emptyList()
        // Builds one placeholder per id, so ids [7, 3] give "_id IN (?,?)" with the arguments "7"
        // and "3".
        val byId = searchShapes("_id IN (" + ids.joinToString(",") { "?" } + ")", ids.map { it.toString() }.toTypedArray())
            .associateBy { it.id }
        // Results come back in the order of ids; unknown ids are dropped, and a repeated id yields
        // its shape twice.
        return ids.asList().mapNotNull { byId[it] }
    }

    fun getShape(@Suppress("UNUSED_PARAMETER") ctx: Context, id: Long): ShapeItem? = getShapesByIds(longArrayOf(id)).firstOrNull()

    fun updateName(id: Long, name: String?, description: String?): Boolean =
        database.update(TABLE, ContentValues().apply { put("name", name); put("desc", description) }, "_id=?", arrayOf(id.toString())) > 0

    /** Deletes the shapes with their files. */
    fun deleteShapes(ids: LongArray): Int {
        var n = 0
        getShapesByIds(ids).forEach { shape ->
            File(shape.path).delete()
            // The row is deleted whether or not the file could be removed, and n counts only the
            // rows removed.
            n += database.delete(TABLE, "_id=?", arrayOf(shape.id.toString()))
        }
        return n
    }

    private fun fromCursor(c: Cursor): ShapeItem {
        fun col(name: String) = c.getColumnIndexOrThrow(name)
        // Only north is tested for null, because readGeoJson writes all four bounds together or
        // none.
        val bbox = if (c.isNull(col("north"))) null else
            BoundingBox(c.getDouble(col("north")), c.getDouble(col("east")), c.getDouble(col("south")), c.getDouble(col("west")))
        return ShapeItem(c.getLong(col("_id")), c.getString(col("name")), c.getString(col("desc")), c.getLong(col("time")),
            c.getString(col("path")), bbox, c.getInt(col("collection")) == 1, c.getLong(col("global_id")))
    }

    companion object : SQLiteDbCache<ShapesManager>(::ShapesManager) {
        private const val DB_NAME = "shapes.db"
        private const val TABLE = "shapes"
    }
}

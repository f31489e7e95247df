/*
 * Keeps waypoints, folders and waypoint photos in a local SQLite database, and tells registered
 * listeners about writes that change rows. All items live in one table, where folders differ only
 * by itemType and each item points at its folder through parentId. Photos live in a second table,
 * keyed by the waypoint's _id. Reads go through query and fromCursor, and writes through toValues;
 * the add, update and delete paths end in one of the notify helpers with the ids they touched.
 * Many public methods are plain aliases of another, so behaviour is set in a few core methods, and
 * the instance comes from the companion's getOrCreate because the constructor is private.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.SQLiteDbCache
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackChangeListener.ChangeType
import com.miberen.mapapp.TrackStore
import org.json.JSONArray
import org.json.JSONObject
import sensors.BoundingBox
import sensors.Waypoint
import java.io.File

/**
 * The waypoint store (waypoints.db): waypoints and their folders, icons, photos, descriptions,
 * elevation and time, the pinned and favourite flags, and the app's launch count.
 * Folders are rows with itemType 1; every item names its folder in parentId (-1: top level).
 */
class WaypointDatabase private constructor(context: Context) : DatabaseProvider, TrackStore {

    private val appContext = context.applicationContext

    /**
     * Opening the writable database here runs WaypointDbHelper.onCreate on first use, so both
     * tables exist before any other method runs, and every query goes through this one handle.
     */
    override val database: SQLiteDatabase = WaypointDbHelper(appContext).writableDatabase

    /**
     * Guarded by its own monitor in addListener, removeListener and notify, so listeners may be
     * added or removed from any thread.
     */
    private val listeners = mutableListOf<TrackChangeListener>()

    init {
        // The store is created once per process, so each creation counts as a launch of the app.
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply writes the incremented count to the preferences in the background; launchCount
        // reads the same key and starts from 0 when it is absent.
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply()
    }

    private class WaypointDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // Columns without a value in toValues keep these defaults; pending is never written by
            // toValues, so an insert leaves it at 0 and an update leaves it as it was.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT,desc TEXT,lat DOUBLE,lon DOUBLE,alt DOUBLE,hasAlt INTEGER DEFAULT 0," +
                    "time INTEGER,icon INTEGER DEFAULT 0,zoom INTEGER DEFAULT -1,type INTEGER DEFAULT 0," +
                    "itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,pinned INTEGER DEFAULT 0," +
                    "fav INTEGER DEFAULT 0,pending INTEGER DEFAULT 0,global_id INTEGER DEFAULT -1);")
            // Serves the parentId IN (...) lookups with which deleteWaypoints walks into folders.
            db.execSQL("CREATE INDEX IF NOT EXISTS wp_parent ON $TABLE(parentId)")
            // Photos refer to waypoints only by wp_id, with no foreign key, so deleteWaypoints,
            // setPhotoFile and deletePhotos remove them explicitly.
            db.execSQL("CREATE TABLE IF NOT EXISTS $PHOTOS (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "wp_id INTEGER NOT NULL,path TEXT NOT NULL,time INTEGER);")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** A photo attached to a waypoint. */
    class PhotoInfo(val id: Long, val waypointId: Long, val path: String, val time: Long)

    // ---------------------------------------------------------------- listeners

    override fun addListener(listener: TrackChangeListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    override fun removeListener(listener: TrackChangeListener): Boolean {
        synchronized(listeners) { return listeners.remove(listener) }
    }

    /**
     * Does nothing for an empty id array. The list is copied under the lock and the callbacks run
     * outside it, so a listener may add or remove listeners while being called without changing
     * the list being walked.
     */
    private fun notify(ids: LongArray, call: (TrackChangeListener) -> Unit) {
        if (ids.isEmpty()) return
        val copy = synchronized(listeners) { listeners.toList() }
        copy.forEach(call)
    }

    /**
     * New rows are reported through onItemsChanged; updates and deletes go through their own
     * callbacks.
     */
    private fun notifyAdded(vararg ids: Long) = notify(ids) { it.onItemsChanged(ChangeType.WAYPOINT, ids) }

    private fun notifyUpdated(vararg ids: Long) = notify(ids) { it.onItemsUpdated(ChangeType.WAYPOINT, ids) }

    private fun notifyDeleted(vararg ids: Long) = notify(ids) { it.onItemsDeleted(ChangeType.WAYPOINT, ids) }

    // ---------------------------------------------------------------- add

    /** Stores a new waypoint (or folder) and returns its id; the waypoint gets that id. */
    fun addWaypoint(wp: Waypoint): Long {
        // insert returns -1 when the row could not be written; then wp.id is left as it was and no
        // listener is told.
        val id = database.insert(TABLE, null, toValues(wp))
        if (id != -1L) {
            wp.id = id
            notifyAdded(id)
        }
        return id
    }

    /** Stores a new waypoint at the position, in the folder, with the address as description. */
    fun addWaypoint(name: String, address: String?, lat: Double, lon: Double, hasAltitude: Boolean, altitude: Float, folderId: Long): Waypoint {
        // The current time becomes the waypoint's time; the altitude is set only when hasAltitude
        // is true, and otherwise stays as the Waypoint was constructed.
        val wp = Waypoint(name, lat, lon, System.currentTimeMillis())
        wp.description = address
        if (hasAltitude) wp.altitude = altitude
        wp.parentId = folderId
        // The returned id is dropped, so the caller sees the new id, or a failed insert, only
        // through wp.id.
        addWaypoint(wp)
        return wp
    }

    /** Stores a new waypoint, or the changes of one that has an id. */
    fun saveWaypoint(wp: Waypoint): Long = if (wp.id < 0) addWaypoint(wp) else {
        updateWaypoint(wp)
        wp.id
    }

    fun save(wp: Waypoint): Long = saveWaypoint(wp)

    /** Stores the waypoint as a favourite; returns its id. */
    fun addFavorite(wp: Waypoint, favourite: Boolean): Long {
        // The flag is set on the object before the insert, so toValues writes fav as 1 or 0 into
        // the new row.
        wp.isFavourite = favourite
        return addWaypoint(wp)
    }

    /**
     * Deletes the whole row, not only the flag, through deleteWaypoints, so a folder id also takes
     * its content and photos.
     */
    fun removeFavorite(id: Long): Boolean = deleteWaypoint(id)

    // ---------------------------------------------------------------- read

    fun getWaypoint(id: Long): Waypoint? = query("_id=?", arrayOf(id.toString()), null, null).firstOrNull()

    fun getWaypointById(id: Long): Waypoint? = getWaypoint(id)

    fun getWaypoint(ids: List<Long>): ArrayList<Waypoint> = getWaypoints(*ids.toLongArray())

    /** The waypoints with the given ids, in the order of the ids; unknown ids are skipped. */
    fun getWaypoints(vararg ids: Long): ArrayList<Waypoint> {
        val byId = HashMap<Long, Waypoint>()
        // Each IN list holds at most 500 bound arguments, below SQLite's limit on host parameters;
        // 1200 ids run as three queries of 500, 500 and 200.
        ids.toList().chunked(500).forEach { part ->
            val where = "_id IN (" + part.joinToString(",") { "?" } + ")"
            query(where, part.map { it.toString() }.toTypedArray(), null, null).forEach { byId[it.id] = it }
        }
        // The result follows the order of ids: an id given twice appears twice, and an id without
        // a row is dropped.
        return ids.asList().mapNotNullTo(ArrayList()) { byId[it] }
    }

    /**
     * Never returns null, despite the nullable type.
     */
    fun getByIds(ids: LongArray): ArrayList<Waypoint>? = getWaypoints(*ids)

    /** The waypoints (not folders) inside the box. */
    fun getWaypoints(bbox: BoundingBox): ArrayList<Waypoint> = query(
        "itemType=0 AND lat<=? AND lat>=? AND lon<=? AND lon>=?",
        arrayOf(bbox.north.toString(), bbox.south.toString(), bbox.east.toString(), bbox.west.toString()),
        null, null
    )

    /**
     * With orderBy null, the rows come in whatever order SQLite returns them.
     */
    fun queryWaypoints(selection: String?, selectionArgs: Array<String>?, orderBy: String? = null): ArrayList<Waypoint> =
        query(selection, selectionArgs, orderBy, null)

    /** The folders (items of itemType 1), by name. */
    fun getFolders(): ArrayList<Waypoint> = query("itemType=1", null, "name", null)

    fun queryAll(selection: String?, selectionArgs: Array<String>?): ArrayList<Waypoint> =
        query(selection, selectionArgs, null, null)

    /**
     * A null selection returns every row, folders included; limit goes into the SQL LIMIT clause
     * as text, such as "10".
     */
    fun query(selection: String?, selectionArgs: Array<String>?, orderBy: String?, limit: String?): ArrayList<Waypoint> {
        val list = ArrayList<Waypoint>()
        database.query(TABLE, null, selection, selectionArgs, null, null, orderBy, limit).use { c ->
            while (c.moveToNext()) list.add(fromCursor(c))
        }
        return list
    }

    /** Number of favourites. */
    fun count(): Int = DatabaseUtils.queryNumEntries(database, TABLE, "fav=1 AND itemType=0").toInt()

    /**
     * Counts pinned folders as well, since no itemType filter is applied.
     */
    fun getPinnedCount(): Int = DatabaseUtils.queryNumEntries(database, TABLE, "pinned=1").toInt()

    /** How often the app was started. */
    fun launchCount(): Int = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAUNCHES, 0)

    /** The template with the next free number, as "WP 1", "WP 2" …, unique among the names. */
    fun getNextWaypointName(template: String): String {
        val base = template.ifBlank { "WP" }
        // The search starts one past the number of waypoints. With three waypoints named WP 1, WP
        // 2 and WP 4, it tries WP 4, finds it taken and returns WP 5; lower free numbers are not
        // reused.
        var n = DatabaseUtils.queryNumEntries(database, TABLE, "itemType=0").toInt() + 1
        // Name matching is exact and covers folders too, so a folder called WP 5 also pushes the
        // number on.
        while (DatabaseUtils.queryNumEntries(database, TABLE, "name=?", arrayOf("$base $n")) > 0) n++
        return "$base $n"
    }

    // ---------------------------------------------------------------- update

    fun update(id: Long, values: ContentValues): Int {
        // update returns the number of rows changed, and listeners are told only when that is
        // above 0, so an unknown id returns 0 silently.
        val n = database.update(TABLE, values, "_id=?", arrayOf(id.toString()))
        if (n > 0) notifyUpdated(id)
        return n
    }

    fun updateWaypointValues(id: Long, values: ContentValues): Int = update(id, values)

    /**
     * Overwrites every column that toValues puts out with the object's state; pending and _id are
     * not touched.
     */
    fun updateWaypoint(wp: Waypoint): Int = update(wp.id, toValues(wp))

    fun update(wp: Waypoint): Int = updateWaypoint(wp)

    /** Writes all given waypoints (as after a move to another folder) in one transaction. */
    fun updateWaypoints(wps: List<Waypoint>) {
        // All rows are written in one transaction. If an update throws, endTransaction rolls every
        // row back and the exception leaves before any listener is told.
        database.beginTransaction()
        try {
            wps.forEach { database.update(TABLE, toValues(it), "_id=?", arrayOf(it.id.toString())) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Once the transaction is done, listeners get every id in the list, whether or not a row
        // had that id; an empty list notifies no one.
        notifyUpdated(*LongArray(wps.size) { wps[it].id })
    }

    fun updatePinState(wp: Waypoint): Int = update(wp.id, ContentValues().apply { put("pinned", if (wp.isPinned) 1 else 0) })

    fun updateFavourite(wp: Waypoint): Int = update(wp.id, ContentValues().apply { put("fav", if (wp.isFavourite) 1 else 0) })

    /** Drops the pending mark of all waypoints. */
    fun clearPending(): Int = database.update(TABLE, ContentValues().apply { put("pending", 0) }, "pending<>0", null)

    // ---------------------------------------------------------------- delete

    fun deleteWaypoint(id: Long): Boolean = deleteWaypoints(longArrayOf(id)) > 0

    fun delete(id: Long): Boolean = deleteWaypoint(id)

    /** Deletes the items, the content of deleted folders and their photos; returns the count. */
    fun deleteWaypoints(ids: LongArray): Int {
        // Collects the ids breadth first, in the order they are found; the set also drops
        // duplicates from ids.
        val all = LinkedHashSet<Long>()
        var level = ids.toList()
        while (level.isNotEmpty()) {
            // all.add is false for an id already collected, so each id is searched once and a
            // folder inside its own content cannot loop forever. Example: deleting folder 5, which
            // holds 8 and folder 9, where 9 holds 12, walks the levels [5], [8, 9], [12], [] and
            // collects 5, 8, 9 and 12.
            val fresh = level.filter { all.add(it) }
            // The child lookup runs outside the transaction, in chunks of 500 ids as in
            // getWaypoints.
            level = fresh.chunked(500).flatMap { part ->
                val where = "parentId IN (" + part.joinToString(",") { "?" } + ")"
                database.query(TABLE, arrayOf("_id"), where, part.map { it.toString() }.toTypedArray(), null, null, null)
                    .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }
            }
        }
        var n = 0
        // The rows and their photos are removed in one transaction, so on an exception none of the
        // collected items is deleted.
        database.beginTransaction()
        try {
            all.forEach {
                // n counts only rows really deleted: an id without a row adds 0, but its photos
                // are still removed.
                n += database.delete(TABLE, "_id=?", arrayOf(it.toString()))
                database.delete(PHOTOS, "wp_id=?", arrayOf(it.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // When at least one row went, listeners get all collected ids, folder content included,
        // even ids that had no row.
        if (n > 0) notifyDeleted(*all.toLongArray())
        return n
    }

    // ---------------------------------------------------------------- photos

    /** Newest first: a waypoint shows its first photo, so a photo added to it is the one shown. */
    fun getPhotos(wpId: Long): List<PhotoInfo> {
        val list = ArrayList<PhotoInfo>()
        // AUTOINCREMENT ids grow with each insert, so _id DESC puts the newest photo first.
        database.query(PHOTOS, null, "wp_id=?", arrayOf(wpId.toString()), null, null, "_id DESC").use { c ->
            while (c.moveToNext()) {
                list.add(PhotoInfo(c.getLong(c.getColumnIndexOrThrow("_id")), wpId,
                    c.getString(c.getColumnIndexOrThrow("path")), c.getLong(c.getColumnIndexOrThrow("time"))))
            }
        }
        return list
    }

    fun photosFor(wpId: Long): List<PhotoInfo> = getPhotos(wpId)

    fun addPhoto(wpId: Long, file: File): Long {
        // Only the file's absolute path is stored; the file is not copied or checked, and the
        // waypoint id is not checked against the waypoints table.
        val id = database.insert(PHOTOS, null, ContentValues().apply {
            put("wp_id", wpId)
            put("path", file.absolutePath)
            put("time", System.currentTimeMillis())
        })
        // Photos show on the waypoint through hasPhoto in fromCursor, so the change is reported as
        // an update of the waypoint, sent after the insert whatever its result.
        notifyUpdated(wpId)
        return id
    }

    fun attachPhoto(wpId: Long, file: File): Long = addPhoto(wpId, file)

    /** Makes the file the only photo of the waypoint. */
    fun setPhotoFile(wpId: Long, file: File): Long {
        // The old photo rows are dropped without a notification of their own; addPhoto then sends
        // one update for the waypoint.
        database.delete(PHOTOS, "wp_id=?", arrayOf(wpId.toString()))
        return addPhoto(wpId, file)
    }

    fun deletePhotos(wpId: Long): Int {
        // Removes only the rows; the files at the stored paths stay on disk.
        val n = database.delete(PHOTOS, "wp_id=?", arrayOf(wpId.toString()))
        if (n > 0) notifyUpdated(wpId)
        return n
    }

    // ---------------------------------------------------------------- JSON

    /** {"waypoints":[{…}, …]} for the given ids. */
    fun toJson(vararg ids: Long): JSONObject {
        val arr = JSONArray()
        // Entries follow the order of ids, and unknown ids are skipped, as in getWaypoints.
        getWaypoints(*ids).forEach { wp ->
            arr.put(JSONObject().apply {
                put("id", wp.id)
                put("name", wp.name)
                // org.json drops a key whose value is null, so a waypoint without a description
                // has no desc entry.
                put("desc", wp.description)
                put("lat", wp.latitude)
                put("lon", wp.longitude)
                // alt is left out for a waypoint without altitude, which keeps a real altitude of
                // 0 m apart from no altitude.
                if (wp.hasAltitude()) put("alt", wp.altitude.toDouble())
                put("time", wp.time)
                put("icon", wp.iconId)
                put("folder", wp.isFolder)
                put("parentId", wp.parentId)
            })
        }
        // Zoom, type, pinned, favourite and global id are not part of the export.
        return JSONObject().put("version", DB_VERSION).put("waypoints", arr)
    }

    /** The sync item of the waypoints [ids] (SyncClient): their JSON as type "waypoint", with the local id of a single one. */
    fun getWaypointJson(vararg ids: Long): JSONObject =
        toJson(*ids).put("type", "waypoint").apply { if (ids.size == 1) put("inst_local_id", ids[0]) }

    // ---------------------------------------------------------------- mapping

    private fun toValues(wp: Waypoint) = ContentValues().apply {
        put("name", wp.name)
        put("desc", wp.description)
        put("lat", wp.latitude)
        put("lon", wp.longitude)
        // alt is 0.0 when there is no altitude; hasAlt tells that case apart from a real 0 m, and
        // fromCursor reads alt only when hasAlt is not 0.
        put("alt", if (wp.hasAltitude()) wp.altitude.toDouble() else 0.0)
        put("hasAlt", if (wp.hasAltitude()) 1 else 0)
        put("time", wp.time)
        put("icon", wp.iconId)
        put("zoom", wp.zoom)
        put("type", wp.type)
        // The folder flag maps to itemType 1, the value that getFolders, the box query and count
        // filter on.
        put("itemType", if (wp.isFolder) 1 else 0)
        // -1 places the item at the top level; deleteWaypoints follows this column into folders.
        put("parentId", wp.parentId)
        put("pinned", if (wp.isPinned) 1 else 0)
        put("fav", if (wp.isFavourite) 1 else 0)
        put("global_id", wp.cloudId)
    }

    private fun fromCursor(c: Cursor): Waypoint {
        // Columns are looked up by name, so their order in the table does not matter; a missing
        // column throws.
        fun col(name: String) = c.getColumnIndexOrThrow(name)
        val wp = Waypoint(c.getString(col("name")), c.getDouble(col("lat")), c.getDouble(col("lon")), c.getLong(col("time")))
        wp.id = c.getLong(col("_id"))
        wp.description = c.getString(col("desc"))
        if (c.getInt(col("hasAlt")) != 0) wp.altitude = c.getDouble(col("alt")).toFloat()
        wp.iconId = c.getInt(col("icon"))
        wp.zoom = c.getInt(col("zoom"))
        wp.type = c.getInt(col("type"))
        wp.isFolder = c.getInt(col("itemType")) == 1
        wp.parentId = c.getLong(col("parentId"))
        wp.isPinned = c.getInt(col("pinned")) != 0
        wp.isFavourite = c.getInt(col("fav")) != 0
        wp.cloudId = c.getLong(col("global_id"))
        // Runs one count query on the photos table per row read, so a list of 100 waypoints costs
        // 100 extra queries.
        wp.hasPhoto = DatabaseUtils.queryNumEntries(database, PHOTOS, "wp_id=?", arrayOf(wp.id.toString())) > 0
        return wp
    }

    /**
     * The private constructor is reached only through this reference, handed to SQLiteDbCache,
     * whose getOrCreate the accessors below call.
     */
    companion object : SQLiteDbCache<WaypointDatabase>(::WaypointDatabase) {
        private const val DB_NAME = "waypoints.db"
        /**
         * Also written as version into the output of toJson.
         */
        private const val DB_VERSION = 1
        private const val TABLE = "waypoints"
        private const val PHOTOS = "photos"
        private const val PREFS = "waypoints"
        private const val KEY_LAUNCHES = "launch_count"

        /** The companion itself, for callers writing WaypointDatabase.instance.getOrCreate(ctx). */
        val instance: WaypointDatabase.Companion get() = this

        /**
         * Lets callers write WaypointDatabase(ctx) as if calling a constructor, while the object
         * still comes from getOrCreate.
         */
        operator fun invoke(ctx: Context): WaypointDatabase = getOrCreate(ctx)

        fun getWithContext(ctx: Context): WaypointDatabase = getOrCreate(ctx)

        /** A new folder of the given name at the top level. */
        fun createWaypoint(ctx: Context, name: String): Waypoint =
            Waypoint(name, 0.0, 0.0, System.currentTimeMillis()).also { it.isFolder = true }
    }
}

/*
 * Stores routes in an SQLite database through a nested SQLiteOpenHelper that builds the schema for
 * new files and upgrades older ones step by step up to version 10. Each route row lives in the
 * routes table, and its points, optional contour points with altitude, and optional turn
 * instructions live in three side tables keyed by route_id. Insert, update and delete methods wrap
 * their writes in transactions, while read methods turn cursor rows into RouteInfo, GeoPoint and
 * InstructionSign objects. Import parses a file into a track and stores its first segment as a
 * route, and export reads routes back into RouteResponse objects for a writer. Registered
 * listeners are told about changes made through updateRouteValues and updateRouteInfo.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.ExportUtils.ExportFormat
import com.miberen.mapapp.ImportProgress
import com.miberen.mapapp.ExportManager
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.SQLiteDbCache
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackStore

import app.geo.Aggregate
import app.geo.CoordinateFormats
import app.geo.Logger
import app.geo.PointReducer

import app.export.DataParser
import app.export.GpxImporter
import app.export.GpxTrackParser
import app.export.GpxExporter
import app.export.ImportOptions
import app.export.KmlImporter
import app.export.KmlWriter
import app.export.KmlWriterBase
import app.export.KmzImporter
import app.export.KmzExporter
import app.export.TrackRecorder

import waypoints.WaypointProvider

import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.InstructionSign
import sensors.RouteInfo
import sensors.RouteResponse
import sensors.TrackPoint
import sensors.WaypointItem

import app.export.JsonExporter

import res.AppStrings

import theme.CommonStrings

import java.io.File
import java.io.IOException
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * Persistent database for routes.
 * Holds route items with their height and the height contour (if existing).
 */
class RouteStore private constructor(context: Context) : DatabaseProvider, WaypointProvider, TrackStore {

    /**
     * Only the application context is kept; it serves the string lookups in copyRoute and
     * defaultExportName.
     */
    private val appContext = context.applicationContext

    /**
     * The database is opened writable in the constructor, so creating the store runs
     * RouteDbHelper.onCreate or onUpgrade when the file is new or older than ROUTE_DB_VERSION.
     */
    override val database: SQLiteDatabase = RouteDbHelper(appContext).writableDatabase

    /**
     * Alias of database; both names refer to the same connection.
     */
    val db: SQLiteDatabase
        get() = database

    /**
     * Guarded by its own monitor in addListener, removeListener and notifyRoutesChanged, so
     * listeners can be registered and removed from different threads.
     */
    private val listeners = mutableListOf<TrackChangeListener>()

    /**
     * This helper class handles the database creation, upgrade... of the route items.
     */
    class RouteDbHelper(context: Context) :
        SQLiteOpenHelper(context, ROUTE_DB_FILE_NAME, null, ROUTE_DB_VERSION) {

        // Builds the full current schema at once for a new file, so it must match what the upgrade
        // steps produce; a column added in onUpgrade must be added here too. An SQLException is
        // logged and not rethrown, which leaves whatever tables were created before it.
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // itemType separates rows created by createRoute (1) from route rows (default 0);
                // parentId and global_id default to -1 when they are not set.
                db.execSQL("CREATE TABLE IF NOT EXISTS $ROUTE_TABLE_NAME (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "name TEXT,activity TEXT," +
                        "desc TEXT,icon INTEGER," +
                        "distance DOUBLE,points INTEGER," +
                        "time INTEGER,elev INTEGER DEFAULT 0," +
                        "src INTEGER DEFAULT 0," +
                        "rtime INTEGER,bbox TEXT," +
                        "vehicle TEXT,ascend DOUBLE," +
                        "descend DOUBLE,imported INTEGER," +
                        "type INTEGER DEFAULT 0,provider TEXT," +
                        "itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1," +
                        "global_id INTEGER DEFAULT -1);")
                // One row per route point, linked to its route only through route_id, with no
                // foreign key, so deleteRoute clears this table explicitly.
                db.execSQL("CREATE TABLE IF NOT EXISTS $ROUTE_POINT_TABLE_NAME (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE," +
                        "label TEXT);")
                // Contour rows hold a second, optional point list per route with altitude;
                // getContour returns null when a route has none.
                db.execSQL("CREATE TABLE IF NOT EXISTS $ROUTE_CONTOUR_TABLE_NAME (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE);")
                // Turn instructions: sign holds the ordinal of InstructionSign.TurnSign and
                // interval an encoded pair of point indexes, as written by insertFullRoute.
                db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "txt TEXT," +
                        "distance DOUBLE," +
                        "rtime INTEGER," +
                        "interval TEXT," +
                        "sign INTEGER DEFAULT 0," +
                        "exit_no INTEGER," +
                        "turn_angle DOUBLE);")
                //create index
                db.execSQL(createIndexSql)

            } catch (e: SQLException) {
                Logger.report(e)
            }

        }

        // Each step runs when the stored version is below its number and the target is at or above
        // it, so steps run in ascending order and each at most once. Example: upgrading from 6 to
        // 10 runs the steps for 7, 8, 9 and 10 and skips those for 2 to 6.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2 && newVersion >= 2) {
                // Version 2 adds the optional point label that cursorToPoint reads.
                db.execSQL("ALTER TABLE $ROUTE_POINT_TABLE_NAME ADD COLUMN label Text;")
            }
            // IF NOT EXISTS keeps this step valid when the contour table is already present.
            if (oldVersion < 3 && newVersion >= 3) {
                // route contour
                db.execSQL("CREATE TABLE IF NOT EXISTS $ROUTE_CONTOUR_TABLE_NAME (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "route_id INTEGER NOT NULL," +
                        "lat DOUBLE NOT NULL," +
                        "lon DOUBLE NOT NULL," +
                        "alt DOUBLE);")
            }

            // From version 4 on, steps run inside a transaction, so the columns of one step are
            // added together or not at all.
            if (oldVersion < 4 && newVersion >= 4) {
                Logger.info("Upgrading route database from version $oldVersion to $newVersion")
                db.beginTransaction()
                try {
                    var sql = ("ALTER TABLE " + ROUTE_TABLE_NAME + " ADD COLUMN "
                            + "itemType" + " INTEGER DEFAULT 0;")
                    db.execSQL(sql)

                    sql = ("ALTER TABLE " + ROUTE_TABLE_NAME + " ADD COLUMN "
                            + "parentId" + " INTEGER DEFAULT -1;")
                    db.execSQL(sql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    Logger.info("Upgrading route db to version 5. Creating index and adding column...")

                    Logger.info(createIndexSql)
                    // Same statement as in onCreate; it has no IF NOT EXISTS, so it relies on the
                    // index not existing in databases below version 5.
                    db.execSQL(createIndexSql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    Logger.info("Upgrading route db to version 6. Adding column elev...")

                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN elev INTEGER DEFAULT 0;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Failures in this step are caught and logged: the transaction ends without being
            // marked successful, so its columns are rolled back while later steps still run.
            if (oldVersion < 7 && newVersion >= 7) {
                Logger.info("Upgrading route db to version 7. Adding routing columns ...")

                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN src INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN rtime INTEGER;")
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN bbox TEXT;")
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN vehicle TEXT;")
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN ascend DOUBLE;")
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN descend DOUBLE;")

                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Logger.report(e)
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 8 && newVersion >= 8) {
                Logger.info("Upgrading route db to version 8. Adding route instructions table ...")

                db.beginTransaction()
                try {
                    // Same definition as in onCreate; IF NOT EXISTS keeps the step valid if the
                    // table is there already.
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "route_id INTEGER NOT NULL," +
                            "txt TEXT," +
                            "distance DOUBLE," +
                            "rtime INTEGER," +
                            "interval TEXT," +
                            "sign INTEGER DEFAULT 0," +
                            "exit_no INTEGER," +
                            "turn_angle DOUBLE);")

                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Logger.report(e)
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    // global_id gets the same -1 default that onCreate gives it.
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN global_id INTEGER DEFAULT -1;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    // Latest step; raising DB_VERSION needs a new block after this one and the
                    // matching columns in onCreate.
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN type INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE $ROUTE_TABLE_NAME ADD COLUMN provider TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        // Initialized when the helper is constructed, which is before getWritableDatabase can call
        // onCreate or onUpgrade.
        private val createIndexSql: String = "CREATE INDEX rp_route_ids ON $ROUTE_POINT_TABLE_NAME(route_id)"

        companion object
    }

    /**
     * Add a listener.
     */
    override fun addListener(listener: TrackChangeListener) {
        // Duplicates are not checked, so a listener added twice receives each change twice.
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /**
     * Inform the listeners that the routes with the given IDs have changed.
     */
    private fun notifyRoutesChanged(routeIds: LongArray) {
        // The list is copied under the lock and listeners are called outside it, so a listener may
        // add or remove listeners during its callback without a ConcurrentModificationException
        // and without holding the lock.
        val snapshot = synchronized(listeners) { listeners.toList() }
        if (snapshot.isNotEmpty()) {
            for (listener in snapshot) {
                listener.onItemsChanged(TrackChangeListener.ChangeType.ROUTE, routeIds)
            }
        }
    }

    /**
     * Create a new route and return its ID
     */
    fun createRoute(ctx: Context, routeName: String): Long {
        // The new row has itemType 1 and no points, which makes listRoutes return it and
        // queryRoutes sort it first; its description comes from a string resource.
        val cv = ContentValues()
        cv.put("name", routeName)
        cv.put("desc", ctx.getString(StringIds2.folderDescription))
        cv.put("time", System.currentTimeMillis())
        cv.put("itemType", 1)
        // insert returns the new row id, or -1 when the insert fails.
        return database.insert(ROUTE_TABLE_NAME, "name", cv)
    }

    /**
     * Creates a copy of the given route.
     *
     * @return The id of the new route.
     */
    fun copyRoute(routeId: Long, reversed: Boolean): Long {
        // A missing route yields -1; the fetched RouteInfo is renamed and reused as the template
        // of the new row, and nothing is written back to the original.
        val orgRoute = getRoute(routeId) ?: return -1

        // create new route
        val sb = StringBuilder()
        if (reversed) {
            // Example: reversing "Hike" gives "Hike (" plus the reversed string plus ")", while a
            // plain copy formats the copyOf string with the old name.
            sb.append(orgRoute.name).append(" (").append(appContext.getString(StringIds2.reversed)).append(")")
        } else {
            sb.append(appContext.getString(StringIds2.copyOf, orgRoute.name))
        }
        orgRoute.name = sb.toString()

        var id = -1L
        // getPoints gives an empty list rather than null for a route without points, so both
        // checks are needed; with no points no copy is made and -1 is returned.
        var points = getPoints(routeId)
        if (points != null && points.isNotEmpty()) {
            if (reversed) {
                points.reverse()
            }
            // getContour returns null when there is no contour, and insertRoute then computes the
            // distance from the points.
            val contour = getContour(routeId)
            if (reversed && contour != null && contour.isNotEmpty()) {
                contour.reverse()
            }
            // insertRoute writes name, desc and elevation from the template and keeps parentId
            // when it isn't -1; activity, icon and itemType are not copied.
            id = insertRoute(orgRoute, points, contour)
        }
        return id
    }

    /**
     * @return Returns the route with the given id.
     */
    fun getRoute(routeId: Long): RouteInfo? {
        // Matches the primary key, so the list has at most one entry; an unknown id and a failed
        // query both give null.
        return queryRoutes("_id=?", arrayOf(routeId.toString()), null, null).firstOrNull()
    }

    /**
     * @return Returns the list of routes matching the given criteria.
     */
    fun queryRoutes(selection: String?, selectionArgs: Array<String>?, sortBy: String?, limit: String?): ArrayList<RouteInfo> {
        // Query failures are logged and the routes read so far are returned, possibly an empty
        // list, never null.
        val result = ArrayList<RouteInfo>()
        try {
            val contColumns = arrayOf("route_id", "lat", "lon")
            val sb = StringBuilder("itemType")
            // itemType DESC puts rows with itemType 1 before those with 0, and a caller's sortBy
            // only orders within each group. Example: sortBy "name ASC" yields "itemType DESC,
            // name ASC".
            sb.append(" DESC") // sort order to include the folders always on top search hits
            if (sortBy != null) {
                sb.append(", ").append(sortBy)
            }
            // ROUTE_COLUMNS must list every column read below, because getColumnIndex gives -1 for
            // a missing one and the read then throws into the outer catch.
            val c = database.query(ROUTE_TABLE_NAME, ROUTE_COLUMNS, selection, selectionArgs, null, null, sb.toString(), limit)
                    ?: return result
            c.use {
                if (c.moveToFirst()) {
                    do {
                        val id = c.getLong(c.getColumnIndex("_id"))
                        val route = RouteInfo(id, c.getString(c.getColumnIndex("name")))
                        route.activity = c.getString(c.getColumnIndex("activity"))
                        route.desc = c.getString(c.getColumnIndex("desc"))
                        route.icon = c.getInt(c.getColumnIndex("icon"))
                        route.distance = c.getDouble(c.getColumnIndex("distance"))
                        route.numPoints = c.getInt(c.getColumnIndex("points"))
                        route.time = c.getLong(c.getColumnIndex("time"))
                        // Flags are stored as integers and turned into booleans with > 0.
                        route.imported = c.getInt(c.getColumnIndex("imported")) > 0
                        route.parentId = c.getLong(c.getColumnIndex("parentId"))
                        route.globalId = c.getLong(c.getColumnIndex("global_id"))
                        route.itemType = c.getInt(c.getColumnIndex("itemType")) > 0
                        route.elevation = c.getInt(c.getColumnIndex("elev"))
                        route.src = c.getInt(c.getColumnIndex("src"))

                        // An elevation value above 0 is what marks height graph data; the contour
                        // is checked separately below.
                        route.hasHeightGraphData = route.elevation > 0
                        route.hasContour = false
                        // check for heights
                        var cContour: Cursor? = null
                        // Two extra queries per route row find out whether contour points and
                        // instructions exist; only the presence of a row matters, not its values.
                        try {
                            cContour = database.query(ROUTE_CONTOUR_TABLE_NAME, contColumns, "route_id=?",
                                    arrayOf(id.toString()), null, null, null, null)
                            if (cContour != null) {
                                if (cContour.moveToFirst() && cContour.count > 0) {
                                    route.hasContour = true
                                }
                            }
                        } finally {
                            cContour?.close()
                        }

                        // check for instructions
                        var cursorInst: Cursor? = null
                        try {
                            // A failure here is logged and only leaves hasStepInformation unset,
                            // so the route is still added to the result.
                            cursorInst = database.query("instructions", INSTRUCTION_COLUMNS, "route_id=?", arrayOf(id.toString()),
                                    null, null, null, null)
                            if (cursorInst != null && cursorInst.moveToFirst() && cursorInst.count > 0) {
                                route.hasStepInformation = true
                            }
                        } catch (e: Exception) {
                            Logger.report(e)
                        } finally {
                            cursorInst?.close()
                        }
                        result.add(route)
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return result
    }

    /**
     * Query for routes by their IDs.
     *
     * @param ids List of IDs we need the routes for.
     */
    fun queryRoutesByIds(ids: List<Long>): List<RouteInfo>? {
        // An empty list gives null instead of running a query with an empty IN clause.
        if (ids.isEmpty()) return null

        val size = ids.size
        // Example: ids [4, 9, 12] build "_id IN (?, ?, ?)" with args ["4", "9", "12"]; the ids are
        // bound as arguments, not pasted into the SQL.
        val args = Array(size) { "" }

        // will look like: _id IN (?, ?, ?)
        val where = StringBuilder("_id").append(" IN (")
        for (i in 0 until size) {
            where.append("?")
            if (i < size - 1) {
                where.append(", ")
            }
            args[i] = ids[i].toString()
        }
        where.append(")")

        return queryRoutes(where.toString(), args, null, null)

    }

    /**
     * Array form of queryRoutesByIds, with the same null result for no ids.
     */
    fun queryRoutesByIdArray(ids: LongArray): List<RouteInfo>? {
        return queryRoutesByIds(ids.asList())
    }

    /**
     * Returns the ArrayList of instructions of the given route or null if the route has no registered instructions.
     */
    fun getInstructions(routeId: Long): ArrayList<InstructionSign>? {
        // Null means the route has no instruction rows; an empty list is never returned.
        return queryInstructions("route_id =?", arrayOf(routeId.toString()), null)
    }

    /**
     * @return Returns a list of instructions matching the given query criteria.
     */
    private fun queryInstructions(selection: String?, selectionArgs: Array<String>?, sortBy: String?): ArrayList<InstructionSign>? {
        // Stays null unless the cursor has at least one row.
        var result: ArrayList<InstructionSign>? = null

        var cursor: Cursor? = null
        try {
            cursor = database.query("instructions", INSTRUCTION_COLUMNS, selection, selectionArgs, null, null, sortBy)

            if (cursor != null && cursor.moveToFirst()) {
                result = ArrayList()
                do {
                    val inst = InstructionSign()
                    inst.id = cursor.getLong(cursor.getColumnIndex("_id"))
                    inst.text = cursor.getString(cursor.getColumnIndex("txt"))
                    inst.distance = cursor.getDouble(cursor.getColumnIndex("distance"))
                    inst.time = cursor.getLong(cursor.getColumnIndex("rtime"))
                    // sign holds an enum ordinal, so the order of the TurnSign constants must stay
                    // as it was when insertFullRoute wrote the rows; a stored value beyond the
                    // enum's size throws.
                    inst.sign = InstructionSign.TurnSign.values()[cursor.getInt(cursor.getColumnIndex("sign"))]
                    // interval holds two point indexes encoded by Aggregate.encodeIntArray in
                    // insertFullRoute; when decoding gives null, the interval fields keep their
                    // defaults.
                    val pointInterval = Aggregate.decodeIntArray(cursor.getString(cursor.getColumnIndex("interval")))
                    if (pointInterval != null) {
                        inst.intervalStart = pointInterval[0]
                        inst.intervalEnd = pointInterval[1]
                    }

                    result.add(inst)
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }

        return result
    }

    /**
     * Lists only rows with itemType 1, sorted by name, as WaypointItem entries flagged true; route
     * rows with itemType 0 are left out.
     */
    override fun listRoutes(): List<WaypointItem> {
        val l = ArrayList<WaypointItem>()
        val cols = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")
        val c = database.query(ROUTE_TABLE_NAME, cols, "itemType" + "=?", arrayOf("1"), null, null, "name" + " ASC")
        c?.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("_id"))
                val name = it.getString(it.getColumnIndex("name"))
                l.add(WaypointItem(id, name, true))
            }
        }
        return l
    }

    /**
     * Returns the given base name followed by the first number that no route name uses yet (ignoring case),
     * or the base name itself if all numbers are taken.
     */
    fun getUniqueName(baseName: String): String {
        // Reads the name of every row, whatever its itemType, trimmed and lowercased, so the
        // comparison below ignores case and surrounding spaces of stored names.
        val cols = arrayOf("_id", "name")
        val names = ArrayList<String>()
        val c = database.query(ROUTE_TABLE_NAME, cols, null, null, null, null, null)
        c?.use {
            if (it.moveToFirst()) {
                do {
                    val name = it.getString(it.getColumnIndex("name"))
                    names.add(name!!.trim().lowercase(Locale.ROOT))
                } while (it.moveToNext())
            }
        }
        // Tries "baseName 1" up to "baseName 998"; after each taken name the appended number is
        // deleted so the buffer keeps the "baseName " prefix. Example: with "route 1" and "Route
        // 2" stored, baseName "Route" gives "Route 3".
        val sb = StringBuilder(baseName)
        sb.append(" ")
        for (i in 1 until 999) {
            val length = sb.length
            sb.append(i.toString())
            if (!names.contains(sb.toString().lowercase(Locale.ROOT))) {
                return sb.toString()
            }
            sb.delete(length, sb.length)
        }
        // Reached only when all 998 numbered names are taken.
        return baseName
    }

    /**
     * Get the first point of the route with the given id.
     *
     * @return Returns the first GeoPoint of the route or null if the route does not have a valid first point.
     */
    fun getFirstPoint(routeId: Long): GeoPoint? {
        var result: GeoPoint? = null
        // The limit "1" returns at most one point row, and with no sort order it is the first row
        // SQLite returns for that route.
        val c = database.query(ROUTE_POINT_TABLE_NAME, ROUTE_POINT_COLUMNS, "route_id=?",
                arrayOf(routeId.toString()), null, null, null, "1")
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = cursorToPoint(c)
                }
            } finally {
                c.close()
            }
        }
        return result
    }

    /**
     * Get the list of route points for a given route.
     *
     * @return Returns the ArrayList of route points, or null, if the query failed.
     */
    fun getPoints(routeId: Long): ArrayList<GeoPoint>? =
            queryPoints("route_id=?", arrayOf(routeId.toString()), null)

    /**
     * Get the list of contour points for a given route.
     *
     * @return Returns the ArrayList of contour points, or null, if the route does not have contour points.
     */
    fun getContour(routeId: Long): ArrayList<GeoPoint>? =
            queryContour("route_id=?", arrayOf(routeId.toString()), null)

    /**
     * Query contour points from DB
     *
     * @return ArrayList<GeoPoint> with contour points
     */
    private fun queryContour(selection: String?, selectionArgs: Array<String>?, sortBy: String?): ArrayList<GeoPoint>? {
        // Only lat, lon and alt are read, and no rows give null, unlike queryPoints, which gives
        // an empty list.
        val c = database.query(ROUTE_CONTOUR_TABLE_NAME, CONTOUR_COLUMNS, selection, selectionArgs, null, null, sortBy)
        if (c != null) {
            try {
                val result = ArrayList<GeoPoint>()
                while (c.moveToNext()) {
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))
                    val alt = c.getFloat(c.getColumnIndex("alt"))

                    result.add(GeoPoint(lat, lon, alt))
                }
                return if (result.isEmpty()) null else result
            } finally {
                c.close()
            }
        } else {
            return null
        }
    }

    /**
     * Query the DB for route points.
     *
     * @return Returns an ArrayList of GeoPoints or null, if the query failed.
     */
    private fun queryPoints(selection: String?, selectionArgs: Array<String>?, sortBy: String?): ArrayList<GeoPoint>? {
        // An empty list means the route has no points; null comes only from a null cursor.
        val c = database.query(ROUTE_POINT_TABLE_NAME, ROUTE_POINT_COLUMNS, selection, selectionArgs, null, null, sortBy)
        if (c != null) {
            try {
                val result = ArrayList<GeoPoint>()
                while (c.moveToNext()) {
                    result.add(cursorToPoint(c))
                }
                return result
            } finally {
                c.close()
            }
        }
        return null
    }

    /**
     * Read the route point at the current cursor position, including its label if there is one.
     */
    private fun cursorToPoint(c: Cursor): GeoPoint {
        // Shared by getFirstPoint and queryPoints, which both select ROUTE_POINT_COLUMNS including
        // label.
        val lat = c.getDouble(c.getColumnIndex("lat"))
        val lon = c.getDouble(c.getColumnIndex("lon"))
        val alt = c.getFloat(c.getColumnIndex("alt"))
        val point = GeoPoint(lat, lon, alt)
        // The label read is guarded on its own, so a failure there is logged and the point is
        // still returned without a label.
        try {
            val label = c.getString(c.getColumnIndex("label"))
            if (label != null && label.isNotEmpty()) {
                point.setAttribute("label", label)
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return point
    }

    /**
     * Remove a listener.
     */
    override fun removeListener(listener: TrackChangeListener): Boolean {
        // Returns whether the listener was registered; one registration is removed per call.
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }

    /**
     * Delete the route and its points.
     */
    private fun deleteRoute(routeId: Long) {
        // The route row, its points and its contour rows are deleted in one transaction, so a
        // failure rolls back all three; it is logged, not thrown.
        try {
            database.beginTransaction()
            val whereArgs = arrayOf(routeId.toString())
            database.delete(ROUTE_TABLE_NAME, "_id=?", whereArgs)
            database.delete(ROUTE_POINT_TABLE_NAME, "route_id=?", whereArgs)
            database.delete(ROUTE_CONTOUR_TABLE_NAME, "route_id=?", whereArgs)

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.report(e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete a bunch of routes.
     */
    fun deleteRoutes(routeIds: LongArray) {
        try {
            // Inside this transaction Android treats each deleteRoute transaction as nested, so
            // all deletions are committed together when this one ends.
            database.beginTransaction()
            routeIds.forEach { deleteRoute(it) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun countRoutes(): Long = try {
        // Counts every row of the routes table, whatever its itemType; -1 signals a failed query.
        database.compileStatement("SELECT COUNT(_id) FROM $ROUTE_TABLE_NAME").use { it.simpleQueryForLong() }
    } catch (e: Exception) {
        Logger.report(e)
        -1
    }

    /**
     * Set the parent folder IDs of the given items.
     *
     * @param items The list of route items to set the parent folder ID.
     */
    fun setParentIds(items: List<RouteInfo>) {
        // One ContentValues is reused with its parentId overwritten for each item, and all updates
        // commit together.
        database.beginTransaction()
        try {
            val cv = ContentValues()
            items.forEach {
                cv.put("parentId", it.parentId)
                database.update(ROUTE_TABLE_NAME, cv, "_id=?", arrayOf(it.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Update a values of the route with the given ID and report it to the listeners.
     */
    fun updateRouteValues(routeId: Long, cv: ContentValues): Boolean {
        // update returns the number of changed rows; listeners are told only when the id matched a
        // row, and only about that one id.
        val n = database.update(ROUTE_TABLE_NAME, cv, "_id=?", arrayOf(routeId.toString()))
        val result = n > 0
        if (result) {
            notifyRoutesChanged(longArrayOf(routeId))
        }
        return result
    }

    /**
     * Writes only name and desc; other fields of the route are ignored.
     */
    fun updateRouteInfo(route: RouteInfo): Boolean {
        val cv = ContentValues().apply {
            put("name", route.name)
            put("desc", route.desc)
        }
        return updateRouteValues(route.id, cv)
    }

    /**
     * Update the route. Update the route values and delete the existing route points and add the given points.
     *
     * @param route The route with the new values and the ID.
     * @param points The new route points.
     * @return The ID of the route if successful, otherwise -1.
     */
    fun updateRoute(route: RouteInfo, points: List<GeoPoint>): Long {
        // Route values, deleting old points and inserting new ones share one transaction, so on a
        // failure the old points stay and -1 is returned.
        try {
            val routeIds = arrayOf(route.id.toString())
            database.beginTransaction()
            val time = System.currentTimeMillis()
            // The distance comes from the new points and the time is reset to now.
            val dist = CoordinateFormats.totalDistance(points)

            //update the route
            val cv = ContentValues()
            cv.put("name", route.name)
            cv.put("desc", route.desc)
            cv.put("points", points.size)
            cv.put("distance", dist)
            cv.put("time", time)
            database.update(ROUTE_TABLE_NAME, cv, "_id=?", routeIds)

            //delete old points
            database.delete(ROUTE_POINT_TABLE_NAME, "route_id=?", routeIds)

            //insert the new points
            val pointValues = ContentValues()
            // One ContentValues serves every point: route_id is set once, lat and lon are
            // overwritten, and label is removed for a point without one so it doesn't carry over
            // from the previous point. Altitude is not written.
            pointValues.put("route_id", route.id)
            for (p in points) {
                pointValues.put("lat", p.latitude)
                pointValues.put("lon", p.longitude)
                val label = p.getAttribute("label")
                if (label != null) {
                    pointValues.put("label", label.toString())
                } else {
                    pointValues.remove("label")
                }
                database.insert(ROUTE_POINT_TABLE_NAME, "route_id", pointValues)
            }

            //set transaction as successful
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.report(e)
            return -1L
        } finally {
            database.endTransaction()
        }

        return route.id
    }

    /**
     * Insert a simple route using simplification algorithm.
     *
     * @param points The points to use for creating a simple route.
     * @param name The name for the route.
     * @param simplify If set to `true` apply a point reduction algorithm and keep the original points as contour.

     * @return The ID of the new route in an array, or `null` if the insertion failed.
     */
    private fun insertSimplifiedRoute(points: ArrayList<TrackPoint>, name: String, simplify: Boolean): LongArray? {

        // With simplify, the reducer thins the points with tolerance 25f and the full list is kept
        // as contour; otherwise numPoints is the original list itself.
        val numPoints = if (simplify) {
            val reducer = PointReducer(PointReducer.Algorithm.Perpendicular(), TrackPoint(0.0, 0.0))
            reducer.reduce(25f, points)
        } else {
            points
        }

        // The distance is always taken from the unreduced points, so it is the same with or
        // without simplify.
        val dist = CoordinateFormats.totalDistance(points)
        try {
            database.beginTransaction()
            val cv = ContentValues()
            // Simplified routes get " (DP)" appended to their name, and every route written here
            // is marked imported.
            cv.put("name", if (simplify) "$name (DP)" else name)
            cv.put("points", numPoints.size)
            cv.put("distance", dist)
            cv.put("time", System.currentTimeMillis())
            cv.put("imported", 1)

            val routeId = database.insert(ROUTE_TABLE_NAME, "name", cv)

            // Clearing drops the route columns before the same ContentValues is reused for point
            // rows, which get only lat and lon, no label or altitude.
            cv.clear()
            cv.put("route_id", routeId)

            for (pt in numPoints) {
                cv.put("lat", pt.latitude)
                cv.put("lon", pt.longitude)
                database.insert(ROUTE_POINT_TABLE_NAME, "route_id", cv)
            }

            // finally point to the contour of the original track (if requested)
            if (simplify && points.size > 0) {
                // The contour is written only when simplifying and holds every original point
                // without altitude.
                cv.clear()
                cv.put("route_id", routeId)
                points.forEach { pt ->
                    cv.put("lat", pt.latitude)
                    cv.put("lon", pt.longitude)
                    database.insert(ROUTE_CONTOUR_TABLE_NAME, "route_id", cv)
                }
            }

            database.setTransactionSuccessful()

            return longArrayOf(routeId)
        } catch (e: Exception) {
            Logger.report(e)
            return null
        } finally {
            database.endTransaction()
        }
    }

    fun insertRoute(routeInfo: RouteInfo, points: List<GeoPoint>, contour: List<GeoPoint>? = null): Long {
        // An empty point list is refused before any transaction starts; -1 is also returned when
        // anything in the transaction throws.
        if (points.isEmpty()) return -1

        val time = System.currentTimeMillis()
        // The distance uses the contour when one is given, so a copy with contour keeps the
        // contour's length rather than that of its points.
        val dist = CoordinateFormats.totalDistance(contour ?: points)

        try {
            database.beginTransaction()
            val cv = ContentValues().apply {
                put("name", routeInfo.name)
                put("desc", routeInfo.desc)
                put("points", points.size)
                put("distance", dist)
                put("time", time)
                put("imported", 0)
                put("elev", routeInfo.elevation)
                // A parentId of -1 is left to the column default, which is also -1.
                if (routeInfo.parentId != -1L) {
                    put("parentId", routeInfo.parentId)
                }
            }

            val routeId = database.insert(ROUTE_TABLE_NAME, "name", cv)

            cv.clear()
            cv.put("route_id", routeId)

            points.forEach { pt ->
                cv.put("lat", pt.latitude)
                cv.put("lon", pt.longitude)
                // The let block returns Unit, not null, so remove runs only when the point has no
                // label, which keeps one point's label from carrying over to the next.
                pt.getAttribute("label")?.let {
                    cv.put("label", it.toString())
                } ?: cv.remove("label")
                database.insert(ROUTE_POINT_TABLE_NAME, "route_id", cv)
            }

            // finally point to the contour of the original track (if requested)
            if (contour != null && contour.isNotEmpty()) {
                cv.clear()
                cv.put("route_id", routeId)
                contour.forEach {
                    // Contour elements are cast to GeoPoint3 to read their altitude; an element of
                    // another type throws, the transaction rolls back and -1 is returned.
                    val pt = it as GeoPoint3
                    cv.put("lat", pt.latitude)
                    cv.put("lon", pt.longitude)
                    cv.put("alt", pt.altitude)
                    database.insert(ROUTE_CONTOUR_TABLE_NAME, "route_id", cv)
                }
            }

            database.setTransactionSuccessful()

            return routeId
        } catch (e: Exception) {
            Logger.report(e)
        } finally {
            database.endTransaction()
        }

        return -1
    }

    /**
     * Insert the [RouteResponse] data
     */
    fun insertFullRoute(route: RouteResponse): Long {
        // Unlike insertRoute, this writes routing values (rtime, vehicle, ascend, descend, src)
        // and instructions, but no point labels.
        val info = route.routeInfo
        val time = System.currentTimeMillis()
        val dist = CoordinateFormats.totalDistance(route.contour ?: route.points)

        var routeId = -1L

        try {
            database.beginTransaction()
            val cv = ContentValues().apply {
                put("name", info.name)
                put("points", route.points.size)
                put("distance", dist)
                put("rtime", info.time)
                put("time", time)
                put("imported", 0)
                put("vehicle", route.vehicle)
                put("ascend", route.ascend)
                put("descend", route.descend)
                put("elev", info.elevation)
                put("src", info.src)


                // A null or blank description is left out, so the column stays NULL.
                if (!info.desc.isNullOrBlank()) {
                    put("desc", info.desc)
                }

                // parentId is always written here, -1 included.
                put("parentId", info.parentId)
            }

            routeId = database.insert(ROUTE_TABLE_NAME, "name", cv)

            // add points
            if (route.hasPoints()) {
                // Points are written only when the response reports some, while the points column
                // above already holds route.points.size.
                cv.clear()
                cv.put("route_id", routeId)

                route.points.forEach { pt ->
                    cv.put("lat", pt.latitude)
                    cv.put("lon", pt.longitude)
                    database.insert(ROUTE_POINT_TABLE_NAME, "route_id", cv)
                }
            }

            // add contour if available
            if (route.hasContour()) {
                cv.clear()
                cv.put("route_id", routeId)

                route.contour!!.forEach {
                    cv.put("lat", it.latitude)
                    cv.put("lon", it.longitude)
                    cv.put("alt", it.altitude)
                    database.insert(ROUTE_CONTOUR_TABLE_NAME, "route_id", cv)
                }
            }

            // add turn instructions
            if (route.hasInstructions()) {
                cv.clear()
                cv.put("route_id", routeId)

                // The instruction's time goes into rtime, its interval as an encoded index pair
                // and its sign as the enum ordinal, matching how queryInstructions reads them
                // back.
                route.instructions!!.forEach {
                    cv.put("txt", it.text)
                    cv.put("rtime", it.time)
                    cv.put("distance", it.distance)
                    cv.put("interval", Aggregate.encodeIntArray(intArrayOf(it.intervalStart, it.intervalEnd)))
                    cv.put("sign", it.sign.ordinal)
                    database.insert("instructions", "route_id", cv)
                }
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.report(e)
            // Returning from the catch still runs finally, so the transaction ends unmarked and
            // rolls back.
            return -1
        } finally {
            database.endTransaction()
        }

        return routeId
    }

    /**
     * Import the given routes in form of a XML file.
     *
     * @return Returns `LongArray` of the IDs of the imported routes or `null` if either the format is not
     * supported or no route points could be read.
     */
    @Throws(IOException::class, JSONException::class)
    override fun importFromUri(ctx: Context, fmt: ExportFormat?, uri: Uri, name: String?,
                               options: ImportOptions?, progress: ImportProgress?): LongArray? {
        // The format is the given one or is derived from the uri; if neither yields one, an
        // IllegalArgumentException with a localized message is thrown.
        val exportFormat = fmt ?: ExportUtils.formatFromUri(ctx, uri)
            ?: throw IllegalArgumentException(ctx.getString(CommonStrings.unsupportedFormat))
        // Without progress a default ImportProgress is used, and its simplify flag decides whether
        // the route is reduced.
        val progressResult = progress ?: ImportProgress()
        val routeName = name ?: ctx.getString(CommonStrings.route)

        // Only KML, KMZ, GPX and TCX have a parser; any other format returns null without reading
        // the uri.
        var parser: DataParser? = when (exportFormat) {
            ExportFormat.KML -> KmlImporter()
            ExportFormat.KMZ -> KmzImporter()
            ExportFormat.GPX -> GpxImporter(true)
            ExportFormat.TCX -> GpxTrackParser()
            else -> null
        }

        if (parser != null) {
            try {
                // The parser fills a TrackRecorder; only the first segment of the first track
                // becomes a route, and any other tracks or segments are ignored.
                val track = TrackRecorder()
                parser.parseUri(ctx, track, uri, options)
                val tracks = track.getTracks()
                if (tracks.isNotEmpty()) {
                    val f = tracks[0]
                    if (f.hasSegments()) {
                        val segment = f.segments.first()
                        if (segment.points?.isNotEmpty() == true) {
                            val points = segment.points!!
                            return insertSimplifiedRoute(ArrayList(points), routeName, progressResult.simplify)
                        }
                    }
                }
            } catch (e: SAXException) {
                // SAX parse errors reach callers as an IOException carrying the parser's message.
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    /**
     * Build the default export file name for the given routes.
     */
    private fun defaultExportName(exportFormat: ExportFormat, routes: ArrayList<RouteInfo>): String {
        // Both names go to ExportUtils.buildFileName together with the routes, which picks the
        // file name for the format.
        val singleName = appContext.getString(CommonStrings.route)
        val multiName = appContext.getString(StringIds2.routes)
        return ExportUtils.buildFileName(exportFormat, singleName, multiName, routes)
    }

    /**
     * Export routes.
     *
     * @param ctx The context.
     * @param exportFormat The export format.
     * @param targetFolder The target folder.
     * @param fileName The file name. If null then a default name is generated.
     * @param routeIds The IDs of the routes to be exported.
     * @return The file that was written to or `null`, if no route IDs were given.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    override fun exportRoutes(ctx: Context, exportFormat: ExportFormat, targetFolder: File,
                              fileName: String?, routeIds: LongArray): File? {

        // No ids means no file is created or written.
        if (routeIds.isEmpty()) return null

        val fileContent = ArrayList<RouteResponse>()
        val routes = ArrayList<RouteInfo>()

        for (id in routeIds) {
            // Ids without a stored route are skipped; the points of each found route are expected
            // to be non-null, while its contour may be null.
            getRoute(id)?.let { route ->
                val points = getPoints(id)!!
                val contour = getContour(id)
                fileContent.add(RouteResponse(route, points, contour))
                routes.add(route)
            }
        }

        // A given fileName gets the format's extension ensured; otherwise a default name is built
        // from the collected routes.
        val file = File(targetFolder, if (fileName != null) {
            ExportUtils.ensureExtension(fileName, exportFormat)
        } else {
            defaultExportName(exportFormat, routes)
        })

        // Only KML, GPX and KMZ have a writer, and GPX takes its creator string from resources;
        // any other format throws IllegalArgumentException before anything is written.
        val writer: KmlWriterBase? = when (exportFormat) {
            ExportFormat.KML -> KmlWriter()
            ExportFormat.GPX -> {
                val creator = ctx.getString(AppStrings.gpxCreator)
                GpxExporter(creator)
            }
            ExportFormat.KMZ -> KmzExporter()

            else -> null
        }

        if (writer != null) {
            ExportManager.write(writer, ctx, file, fileContent)
        } else {
            throw IllegalArgumentException()
        }
        return file
    }

    /**
     * Export route as a JSON string.
     *
     * @param itemIds The ID(s) of the route(s) to export.
     * @return A JSON string to export for the given ID(s).
     */
    @Throws(JSONException::class)
    override fun exportJson(vararg itemIds: Long): JSONObject {
        // Passes the database and DB_VERSION to JsonExporter, which builds the JSON for the given
        // ids.
        return JsonExporter().export(appContext, database, DB_VERSION, itemIds)
    }

    /**
     * Stores the points of [response] under [route]: a new route when its id is -1, else the stored
     * route replaced. Gives whether it was stored, and the route's id in an array.
     */
    fun saveRoute(route: RouteInfo, response: RouteResponse): Pair<Boolean, LongArray> {
        // Points are rebuilt from latitude and longitude only, so altitude and labels in the
        // response are not stored.
        val points = response.points.map { GeoPoint(it.latitude, it.longitude) }
        // A negative id inserts a new route without contour; otherwise updateRoute replaces the
        // stored points.
        val id = if (route.getId() < 0) insertRoute(route, points) else updateRoute(route, points)
        // Failure gives false with [-1]; success gives true with the new or existing id.
        return Pair(id >= 0, longArrayOf(id))
    }

    /**
     * The private constructor is handed to SQLiteDbCache, so callers get instances through the
     * companion instead of building them.
     */
    companion object : SQLiteDbCache<RouteStore>(::RouteStore) {
        /**
         * Also passed to JsonExporter; raising it needs a matching step in onUpgrade and the new
         * schema in onCreate.
         */
        private const val DB_VERSION = 10
        private const val ROUTE_DB_FILE_NAME = "routes.db"
        private const val ROUTE_DB_VERSION = DB_VERSION
        internal const val ROUTE_TABLE_NAME = "routes"
        private const val ROUTE_POINT_TABLE_NAME = "routepoints"
        private const val ROUTE_CONTOUR_TABLE_NAME = "routecontour"
        /**
         * These getters expose the private column arrays to other code.
         */
        val getInstructionColumns get() = INSTRUCTION_COLUMNS
        val getColumns get() = ROUTE_COLUMNS
        const val defaultCount = 8

        /**
         * Every column queryRoutes reads must be listed here.
         */
        private val ROUTE_COLUMNS = arrayOf(
                "_id", "name", "activity", "desc",
                "icon", "distance", "points", "time",
                "elev", "src", "imported", "itemType",
                "parentId", "global_id")

        /**
         * label must stay in this list because cursorToPoint reads it.
         */
        private val ROUTE_POINT_COLUMNS = arrayOf("route_id", "lat",
                "lon", "alt", "label")

        private val CONTOUR_COLUMNS = arrayOf("route_id", "lat",
                "lon", "alt")

        /**
         * Read by queryInstructions and used to detect instruction rows in queryRoutes; exit_no
         * and turn_angle are not selected.
         */
        private val INSTRUCTION_COLUMNS = arrayOf("_id", "route_id", "txt", "distance", "rtime", "interval", "sign")
    }
}

/*
 * Stores GPS tracks in a local SQLite database and rebuilds Track objects from it. The tracks
 * table holds one summary row per track or folder, trackpoints holds the points, tracksegments
 * holds inclusive ranges of point ids that split a track into segments, and the fastdraw tables
 * hold reduced per-segment copies with a bounding box. Live recording writes points under
 * RECORDING_ID; markTrackSegmentEnd closes segments over them, and saveRecordedTrack moves points
 * and segments to a newly inserted track row. Readers query either each segment's id range or all
 * points of a track, imports insert parsed tracks in one transaction, and changes and deletions
 * are passed to registered listeners.
 */
package app.routes

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.net.Uri
import android.provider.BaseColumns
import androidx.fragment.app.FragmentActivity
import app.export.CsvWaypointExporter
import app.export.GpxExporter
import app.export.GpxImporter
import app.export.GpxTrackParser
import app.export.JsonExporter
import app.export.KmlImporter
import app.export.KmlTrackExporter
import app.export.KmlWriter
import app.export.KmzExporter
import app.export.KmzImporter
import app.export.DataParser
import app.export.ImportOptions
import app.export.TrackRecorder
import app.geo.Aggregate.AggregateFunction
import app.geo.BitFlags
import app.geo.DateFormatter
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PointReducer
import app.geo.TrackDistance
import app.waypoints.WaypointSource
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.ExportUtils.ExportFormat
import com.miberen.mapapp.ImportProgress
import com.miberen.mapapp.SQLiteDbCache
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TrackChangeListener
import com.miberen.mapapp.TrackStore
import com.miberen.mapapp.AppStorageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import sensors.AltitudeSource
import sensors.BoundingBox
import sensors.FastDrawSegment
import sensors.GeoPoint
import sensors.Track
import sensors.TrackInfo
import sensors.TrackInfo.TrackSegmentInfo
import sensors.TrackMetrics
import sensors.TrackPoint
import sensors.TrackWithSegments
import sensors.WaypointItem
import theme.CommonStrings
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import kotlin.math.abs
import kotlin.math.max

/**
 * Built only through the companion, which passes the private constructor to SQLiteDbCache; the
 * implemented interfaces give other code access to the database, folders, import, export and
 * listener registration.
 */
class TrackDatabase private constructor(context: Context) : DatabaseProvider, WaypointSource, TrackStore {

    /**
     * The application context is kept instead of the passed one, so a long-lived instance holds no
     * activity; it supplies strings, the folder created by importTracks and the cache lookup in
     * removeTracks.
     */
    private val context: Context = context.applicationContext

    /**
     * Opened once when the instance is built; opening runs TrackDbHelper.onCreate for a new file
     * or onUpgrade for an older schema version before any query here runs.
     */
    override val database: SQLiteDatabase = TrackDbHelper(this.context).writableDatabase

    /**
     * Registered change listeners; add and remove lock on the list itself, and notifyTracksChanged
     * and notifyTracksRemoved call every entry.
     */
    private val listeners = ArrayList<TrackChangeListener>()

    /**
     * Picks the track time stored by saveRecordedTrack: the metrics timestamp is kept only when it
     * lies within 3,600,000 ms (one hour) of the current clock, on either side. Example: now
     * 10,000,000 and metrics 8,000,000 differ by 2,000,000, so 8,000,000 is used; metrics
     * 5,000,000 differ by 5,000,000, so the current time is used.
     */
    private fun chooseTimestamp(metrics: TrackMetrics): Long {
        val now = System.currentTimeMillis()
        val metricsTimestamp = metrics.timestamp
        return if (abs(now - metricsTimestamp) <= 3_600_000L) metricsTimestamp else now
    }

    /**
     * Runs the given aggregate over the time column of every tracks row, folders included, since
     * createTrackFolder also sets a time; the function's sqlName is placed straight into the SQL
     * text. Any failure is reported and yields -1.
     */
    fun queryTimeAggregate(function: AggregateFunction): Long {
        return try {
            database.compileStatement("SELECT ${function.sqlName}(time) FROM tracks")
                .simpleQueryForLong()
        } catch (e: Exception) {
            Logger.report(e)
            -1L
        }
    }

    /**
     * Aggregates the trackpoint row ids of one track; with MAX it gives the newest point id, which
     * getRecordedTrack and updateSegmentCount compare with the last segment stop. Returns -1 on
     * any exception.
     */
    private fun queryPointAggregate(function: AggregateFunction, trackId: Long): Long {
        return try {
            val stmt = database.compileStatement("SELECT ${function.sqlName}(_id) FROM trackpoints WHERE track_id=?")
            stmt.bindLong(1, trackId)
            stmt.simpleQueryForLong()
        } catch (e: Exception) {
            Logger.report(e)
            -1L
        }
    }

    /**
     * Same aggregation as queryPointAggregate but over the point time column; without a trackId it
     * looks at the running recording. Returns -1 on any exception.
     */
    fun queryPointTimeAggregate(function: AggregateFunction, trackId: Long = RECORDING_ID): Long {
        return try {
            val stmt = database.compileStatement("SELECT ${function.sqlName}(time) FROM trackpoints WHERE track_id=?")
            stmt.bindLong(1, trackId)
            stmt.simpleQueryForLong()
        } catch (e: Exception) {
            Logger.report(e)
            -1L
        }
    }

    /**
     * Rebuilds one stored fast-draw segment. Both parts must exist: without a fastdraw_info row
     * for this track and segment index it returns null before reading points, and it also returns
     * null when no fastdraw_points rows match.
     */
    private fun loadFastDrawSegment(trackId: Long, segment: Int): FastDrawSegment? {
        val sqlArgs = arrayOf(trackId.toString(), segment.toString())
        // The bounding box text comes from the first matching info row only and is parsed with
        // BoundingBox.parse, the counterpart of the toDbString value written by
        // createFastDrawData.
        val bbox = database.query(
            "fastdraw_info",
            arrayOf(
                "track_id",
                "bbox",
            ),
            "track_id=? AND segment=?",
            sqlArgs,
            null,
            null,
            null,
        )?.use { bboxC ->
            if (bboxC.moveToFirst()) {
                BoundingBox.parse(bboxC.getString(bboxC.getColumnIndex("bbox")))
            } else {
                null
            }
        } ?: return null

        // Points are added in whatever order the cursor returns them, since the query has no sort
        // order.
        val latLonPoints = ArrayList<GeoPoint>()
        database.query(
            "fastdraw_points",
            arrayOf(
                "track_id",
                "lat",
                "lon",
            ),
            "track_id=? AND segment=?",
            sqlArgs,
            null,
            null,
            null,
        )?.use { pointsC ->
            while (pointsC.moveToNext()) {
                val lat = pointsC.getDouble(pointsC.getColumnIndex("lat"))
                val lon = pointsC.getDouble(pointsC.getColumnIndex("lon"))
                latLonPoints.add(GeoPoint(lat, lon))
            }
        }

        // An info row without any points is treated as missing, so getTrackWithSegments skips that
        // index.
        return if (latLonPoints.isNotEmpty()) {
            FastDrawSegment(trackId, segment, bbox, latLonPoints)
        } else {
            null
        }
    }

    /**
     * Owns the schema: onCreate builds the current layout for a new file and onUpgrade brings
     * older files up to DB_VERSION step by step.
     */
    class TrackDbHelper(context: Context) :
        SQLiteOpenHelper(
            context,
            DB_NAME,
            null,
            DB_VERSION
        ) {

        /**
         * Segment rows store the first and last trackpoint _id of a segment as an inclusive range;
         * readers select points with _id>=tpStartId and _id<=tpStopId, so they rely on point ids
         * growing in insertion order, which the AUTOINCREMENT key on trackpoints gives.
         */
        private val tracksegmentsSql = "CREATE TABLE IF NOT EXISTS $TABLE_TRACKSEGMENTS (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT," +
                "$COL_NAME TEXT," +
                "track_id INTEGER NOT NULL," +
                "tpStartId INTEGER NOT NULL," +
                "tpStopId INTEGER NOT NULL);"

        /**
         * Index on the track id column of trackpoints, the column the point queries in this class
         * filter on.
         */
        private val trackPointsIndexSql = "CREATE INDEX tp_track_ids ON $TABLE_TRACKPOINTS ($COL_TRACKPOINTS_TRACKID)"
        
        /**
         * One row per track and segment index with the bounding box text of that fast-draw
         * segment; createFastDrawData writes it and removeTracks deletes it by track_id.
         */
        private val fastDrawInfoSql = "CREATE TABLE IF NOT EXISTS fastdraw_info (" +
            "track_id INTEGER," +
            "segment INTEGER," +
            "bbox TEXT NOT NULL," +
            "FOREIGN KEY(track_id) REFERENCES $TABLE_TRACKS(${BaseColumns._ID}) " +
            ");"

        /**
         * Reduced lat/lon points of a fast-draw segment, keyed like fastdraw_info by track_id and
         * segment index and without a key of their own.
         */
        private val fastDrawPointsSql = "CREATE TABLE IF NOT EXISTS fastdraw_points (" +
            "track_id INTEGER," +
            "segment INTEGER," +
            "lat DOUBLE NOT NULL," +
            "lon DOUBLE NOT NULL," +
            "FOREIGN KEY(track_id) REFERENCES $TABLE_TRACKS(${BaseColumns._ID}) " +
            ");"

        /**
         * Creates every table and the index of the current version at once, so a new file needs no
         * upgrade steps; the statements run in order and the first SQLException is reported,
         * skipping the rest.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_TRACKS (" +
                        "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "$COL_NAME TEXT," +
                        "$COL_TRACK_ACTIVITY TEXT," +
                        "$COL_TRACK_DESC TEXT," +
                        "$COL_TRACK_ICON INTEGER," +
                        "$COL_TRACK_DISTANCE DOUBLE," +
                        "$COL_TRACK_POINTCOUNT INTEGER," +
                        "$COL_TRACK_SEGMENTS INTEGER," +
                        "$COL_TRACK_TIME INTEGER," +
                        "$COL_TRACK_DURATION INTEGER," +
                        "$COL_TRACK_AVG_SPEED DOUBLE," +
                        "$COL_TRACK_MAX_SPEED DOUBLE," +
                        "$COL_IMPORTED INTEGER," +
                        "$COL_TRACK_ITEM_TYPE INTEGER DEFAULT 0," +
                        "$COL_TRACK_PARENT_ID INTEGER DEFAULT -1," +
                        "$COL_TRACK_GLOBAL_ID INTEGER DEFAULT -1," +
                        "$COL_TRACK_META INTEGER DEFAULT 0);")
                // Point rows keep the owning track id, the position and optional speed, altitude,
                // course, accuracy and time columns, which stay NULL when insertTrack leaves them
                // out.
                db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_TRACKPOINTS  (" +
                        "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$COL_TRACKPOINTS_TRACKID INTEGER NOT NULL," +
                        "$COL_TRACKPOINTS_LAT DOUBLE NOT NULL," +
                        "$COL_TRACKPOINTS_LON DOUBLE NOT NULL," +
                        "$COL_TRACKPOINTS_SPEED FLOAT," +
                        "$COL_TRACKPOINTS_ALTITUDE DOUBLE," +
                        "$COL_TRACKPOINTS_COURSE FLOAT," +
                        "$COL_TRACKPOINTS_ACCURACY FLOAT," +
                        "$COL_TRACKPOINTS_TIMESTAMP INTEGER," +
                        "$COL_TRACKPOINTS_DPC INTEGER" +
                        ");")
                db.execSQL(tracksegmentsSql)

                // The index must be created after the trackpoints table it refers to.
                db.execSQL(trackPointsIndexSql)

                db.execSQL(fastDrawInfoSql)
                db.execSQL(fastDrawPointsSql)
            } catch (e: SQLException) {
                // A failure is only reported; onCreate returns normally, so the helper still
                // records the file as being at DB_VERSION.
                Logger.report(e)
            }
        }

        /**
         * Each step runs when the stored version is below its number and the target is at or above
         * it, so the steps apply in order; upgrading from 5 to 12 runs all of them, from 9 to 12
         * only the steps for 10 and 12.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 6 && newVersion >= 6) {
                Logger.log("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_TRACK_META INTEGER DEFAULT 0;")
            }

            // Version 7 adds the segment count column and creates the tracksegments table with the
            // same statement onCreate uses.
            if (oldVersion < 7 && newVersion >= 7) {
                Logger.log("Upgrading track database from version $oldVersion to $newVersion")
                db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_TRACK_SEGMENTS INTEGER;")
                db.execSQL(tracksegmentsSql)
            }

            if (oldVersion < 8 && newVersion >= 8) {
                Logger.log("Upgrading track database from version $oldVersion to $newVersion")
                // Both new columns are added in one transaction, so a failure on the second leaves
                // neither.
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_TRACK_ITEM_TYPE INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_TRACK_PARENT_ID INTEGER DEFAULT -1;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Adds the track-id index to files at an older version; the statement is logged before
            // it runs.
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    Logger.log("Upgrading track db to version 9. Creating index...")
                    Logger.log(trackPointsIndexSql)
                    db.execSQL(trackPointsIndexSql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Adds global_id with -1 as the default, the same value updateTrackRow treats as
            // unset.
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE $TABLE_TRACKS ADD COLUMN $COL_TRACK_GLOBAL_ID INTEGER DEFAULT -1;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Adds both fast-draw tables; CREATE TABLE IF NOT EXISTS keeps this step harmless when
            // they already exist.
            if (oldVersion < 12 && newVersion >= 12) {
                db.beginTransaction()
                try {
                    db.execSQL(fastDrawInfoSql)
                    db.execSQL(fastDrawPointsSql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            private const val DB_NAME = "tracks.db"
            /**
             * Raising this value makes SQLiteOpenHelper call onUpgrade with the old and new
             * numbers on the next open; a new step in onUpgrade needs a matching version guard.
             */
            private const val DB_VERSION = 12
        }
    }

    /**
     * Loads the points of the running recording as a Track, including points after the last closed
     * segment. Returns null when no recorded point exists.
     */
    fun getRecordedTrack(): Track? {
        if (!hasRecordedPoints()) return null

        val track = Track()
        // countSegments counts the closed segments that markTrackSegmentEnd stored for the
        // recording.
        val segmentCount = countSegments(RECORDING_ID).toInt()

        // With closed segments, each is loaded by its id range and a trailing segment covers
        // points recorded after the highest stop id. Example: segments 1–10 and 11–20 with newest
        // point id 25 give a third segment of ids from 21 on; if the newest id were 20, no third
        // segment is added.
        if (segmentCount > 0) {
            val stops = getTrackSegments(RECORDING_ID)
            // Starts below any row id so max() finds the highest stop id whatever order the
            // segment rows come in.
            var lastStopId = -1L
            for (info in stops) {
                val sqlArgs = arrayOf(
                    RECORDING_ID.toString(),
                    info.startId.toString(),
                    info.stopId.toString()
                )
                val segment = Track.Segment()

                segment.points = queryPoints(
                    "$COL_TRACKPOINTS_TRACKID=? AND ${BaseColumns._ID}>=? AND ${BaseColumns._ID}<=?",
                    sqlArgs,
                    null
                )
                track.addSegment(segment)
                lastStopId = max(lastStopId, info.stopId)
            }

            // On a query error this is -1, which differs from any stop id, so the trailing query
            // from lastStopId+1 still runs.
            val lastPointId = queryPointAggregate(AggregateFunction.MAX, RECORDING_ID)
            if (lastStopId != lastPointId) {
                val sqlArgs = arrayOf(
                    RECORDING_ID.toString(),
                    (lastStopId + 1).toString()
                )
                val segment = Track.Segment()
                segment.points = queryPoints(
                    "$COL_TRACKPOINTS_TRACKID=? AND ${BaseColumns._ID}>=?",
                    sqlArgs,
                    null
                )
                track.addSegment(segment)
            }
        } else {
            // Without segment rows, all recording points form a single segment.
            val segment = Track.Segment()
            segment.points = getTrackPoints(RECORDING_ID)
            track.addSegment(segment)
        }

        return track
    }

    /**
     * Rebuilds the recording only from its closed segments and ignores points after the last stop;
     * returns null when there are no segment rows, even if points exist. Unlike getRecordedTrack
     * it also sets paused.
     */
    fun getRecordingTrack(): Track? {
        val segmentCount = countSegments(RECORDING_ID).toInt()

        if (segmentCount > 0) {
            // Placeholder info: the recording id, an empty name, -1 for distance, duration, point
            // count and timestamp, and the real segment count.
            val trackInfo = TrackInfo(
                RECORDING_ID,
                "",
                null, null, -1.0,
                -1,
                -1,
                segmentCount,
                -1L
            )
            val track = Track(trackInfo)
            val stops = getTrackSegments(RECORDING_ID)

            for (info in stops) {
                val sqlArgs = arrayOf(
                    RECORDING_ID.toString(),
                    info.startId.toString(),
                    info.stopId.toString()
                )
                val segment = Track.Segment()

                segment.points = queryPoints(
                    "$COL_TRACKPOINTS_TRACKID=? AND ${BaseColumns._ID}>=? AND ${BaseColumns._ID}<=?",
                    sqlArgs,
                    null
                )
                track.addSegment(segment)
            }
            // paused is true when no point id lies above the stop id of the last returned segment
            // row, meaning every recorded point is inside a closed segment.
            track.paused = stops.isNotEmpty() && DatabaseUtils.queryNumEntries(
                database, TABLE_TRACKPOINTS, "$COL_TRACKPOINTS_TRACKID=? AND ${BaseColumns._ID}>?",
                arrayOf(RECORDING_ID.toString(), stops.last().stopId.toString())
            ) == 0L

            return track
        }

        return null
    }

    /**
     * Loads a stored track with its info. Segment rows are read only when the stored segment count
     * is above 1; otherwise all points form one segment, which covers single-segment imports that
     * store no segment rows and saved recordings with a count of 0.
     */
    fun getTrack(trackID: Long, segmentLimit: Int = -1): Track? {
        val trackInfo = getTrackInfo(trackID)
        if (trackInfo != null) {
            val track = Track(trackInfo)
            if (trackInfo.segmentCount > 1) {
                val segments = getTrackSegments(trackID)
                segments.size
                var ix = 0
                for (info in segments) {
                    // segmentLimit -1 loads every segment; any other value loads only the segment
                    // at that position in the returned list. Example: segmentLimit 1 with three
                    // segments skips positions 0 and 2 and returns a track holding one segment.
                    if (segmentLimit != -1 && ix != segmentLimit) {
                        ix++
                        continue
                    }
                    val sqlArgs = arrayOf(trackID.toString(), info.startId.toString(), info.stopId.toString())
                    val segment = Track.Segment()
                    segment.points = queryPoints(
                        "$COL_TRACKPOINTS_TRACKID=? AND ${BaseColumns._ID}>=? AND ${BaseColumns._ID}<=?",
                        sqlArgs,
                        null
                    )
                    track.addSegment(segment)
                    ix++
                }
            } else {
                val segment = Track.Segment()
                segment.points = getTrackPoints(trackID)
                track.addSegment(segment)
            }

            return track
        }

        return null
    }

    /**
     * Collects stored fast-draw segments of a track, all of them when segment is -1 or only the
     * one with that index. Returns null when the track does not exist or no fast-draw data is
     * found.
     */
    fun getTrackWithSegments(trackID: Long, segment: Int = -1): TrackWithSegments? {
        val distilled = TrackWithSegments(trackID)
        val ti = getTrackInfo(trackID) ?: return null
        val maxSegmentIx = ti.segmentCount

        // The loop tries every index from 0 through the stored segment count inclusive, and
        // indexes without data are skipped because loadFastDrawSegment returns null. Example: a
        // count of 2 tries indexes 0, 1 and 2; a saved recording with a count of 0 still tries
        // index 0.
        if (maxSegmentIx >= 0) {
            var ix = 0
            do {
                if (segment == -1 || segment == ix) {
                    val dTrack = loadFastDrawSegment(trackID, ix)
                    if (dTrack != null) {
                        distilled.segments.add(dTrack)
                    }
                }

                ix++
            } while (ix <= maxSegmentIx)

            if (distilled.segments.isNotEmpty()) {
                return distilled
            }
        }

        return null
    }

    /**
     * Counts tracks rows except the one whose id equals RECORDING_ID; folder rows are counted too.
     * Returns -1 on any exception.
     */
    fun countTracks(): Long {
        return try {
            val stmt = database.compileStatement("SELECT COUNT(${BaseColumns._ID}) FROM $TABLE_TRACKS where ${BaseColumns._ID}!=?")
            stmt.bindLong(1, RECORDING_ID)
            stmt.simpleQueryForLong()
        } catch (e: Exception) {
            Logger.report(e)
            -1L
        }
    }

    /**
     * Check whether the recording track has at least one stored point.
     *
     * @return true, if there are recorded points.
     */
    fun hasRecordedPoints(): Boolean {
        return try {
            // A closed database gives false instead of an exception.
            if (!database.isOpen) return false
            val columns = arrayOf(
                COL_TRACKPOINTS_TRACKID,
                COL_TRACKPOINTS_LAT,
                COL_TRACKPOINTS_LON,
                COL_TRACKPOINTS_SPEED,
                COL_TRACKPOINTS_ALTITUDE,
                COL_TRACKPOINTS_ACCURACY,
                COL_TRACKPOINTS_TIMESTAMP,
                COL_TRACKPOINTS_DPC
            )
            // Only the existence of a row matters: moveToFirst is true when the query returned at
            // least one row, and a null cursor counts as no points.
            database.query(
                TABLE_TRACKPOINTS,
                columns,
                "$COL_TRACKPOINTS_TRACKID=$RECORDING_ID",
                null,
                null,
                null,
                null
            )?.use { it.moveToFirst() } ?: false
        } catch (e: Exception) {
            Logger.report(e)
            false
        }
    }

    /**
     * Reads tracks rows into TrackInfo objects for any caller-built filter. Rows are always sorted
     * by item type descending first, so folders (type 1) come before tracks (type 0) and the
     * caller's orderBy only orders within those groups. Example: orderBy "name ASC" gives
     * "itemType DESC, name ASC".
     */
    fun queryTrackInfos(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?
    ): ArrayList<TrackInfo> {
        val sortQuery = StringBuilder("$COL_TRACK_ITEM_TYPE DESC")
        if (orderBy != null) {
            sortQuery.append(", ").append(orderBy)
        }
        val trackinfos = ArrayList<TrackInfo>()
        database.query(
            TABLE_TRACKS,
            TRACK_COLUMNS,
            selection,
            selectionArgs,
            null,
            null,
            sortQuery.toString()
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                val name = c.getString(c.getColumnIndex(COL_NAME))
                val activity = c.getString(c.getColumnIndex(COL_TRACK_ACTIVITY))
                val desc = c.getString(c.getColumnIndex(COL_TRACK_DESC))
                val distance = c.getDouble(c.getColumnIndex(COL_TRACK_DISTANCE))
                val duration = c.getInt(c.getColumnIndex(COL_TRACK_DURATION))
                val pointCount = c.getInt(c.getColumnIndex(COL_TRACK_POINTCOUNT))
                val segmentCount = c.getInt(c.getColumnIndex(COL_TRACK_SEGMENTS))
                val timestamp = c.getLong(c.getColumnIndex(COL_TRACK_TIME))
                val imported = c.getInt(c.getColumnIndex(COL_IMPORTED))

                val ti = TrackInfo(
                    id,
                    name,
                    activity,
                    desc,
                    distance,
                    duration,
                    pointCount,
                    segmentCount,
                    timestamp
                )
                // Recorded tracks are saved with 0 here and imports with at least 1, so any
                // non-zero value marks an imported track.
                ti.isImported = (imported > 0)

                // the imported column holds bit flags for the available point attributes
                if (ti.hasFlags()) {
                    // The values passed per attribute match those insertTrack passes to
                    // BitFlags.set: 2 time, 4 altitude, 8 speed, 16 course, 32 accuracy; a change
                    // on one side must be made on the other.
                    ti.setTime(BitFlags.isSet(imported, 2))
                    ti.setAltitude(BitFlags.isSet(imported, 4))
                    ti.setCourse(BitFlags.isSet(imported, 16))
                    ti.setSpeed(BitFlags.isSet(imported, 8))
                    ti.setAccuracy(BitFlags.isSet(imported, 32))
                } else {
                    // For rows without flags, accuracy is set to true and speed, altitude and time
                    // each copy the attribute set just before them; course is not touched.
                    ti.setAccuracy(true)
                    ti.setSpeed(ti.hasAccuracy())
                    ti.setAltitude(ti.hasSpeed())

                    ti.setTime(ti.hasAltitude())
                }

                // itemType 1 marks a folder as written by createTrackFolder; parentId holds the
                // column default -1 when no parent was stored.
                ti.isFolder = (c.getInt(c.getColumnIndex(COL_TRACK_ITEM_TYPE)) == 1)
                ti.parentId = c.getLong(c.getColumnIndex(COL_TRACK_PARENT_ID))
                ti.globalId = c.getLong(c.getColumnIndex(COL_TRACK_GLOBAL_ID))

                trackinfos.add(ti)
            }
        }

        return trackinfos
    }

    /**
     * Get a list of tracks based on their track db ids.
     *
     * @param trackIDs The list of ids.
     * @return The TrackInfos list.
     */
    fun getTrackInfosByIds(trackIDs: List<Long>?): List<TrackInfo>? {
        // A null list gives null rather than an empty result.
        if (trackIDs == null) return null
        val trackIdCount = trackIDs.size
        val selection = StringBuilder()
        val selectionArgs = ArrayList<String>()
        // Builds one placeholder per id so values are bound instead of spliced into the SQL.
        // Example: ids 3, 7, 9 give "_id IN (?, ?, ?)" with arguments "3", "7", "9". Result order
        // follows the sorting in queryTrackInfos, not the order of the ids.
        selection.append("${BaseColumns._ID} IN (")
        for (ix in trackIDs.indices) {
            val id = trackIDs[ix]
            selection.append("?")
            if (ix < trackIdCount - 1) {
                selection.append(", ")
            }
            selectionArgs.add(id.toString())
        }
        selection.append(")")

        return queryTrackInfos(selection.toString(), selectionArgs.toTypedArray(), null)
    }

    /**
     * Get a list of tracks based on their track db ids.
     *
     * @param trackIDs Array of IDs.
     * @return The TrackInfos list.
     */
    fun getTrackInfos(trackIDs: LongArray): List<TrackInfo>? {
        return getTrackInfosByIds(trackIDs.toList())
    }

    /**
     * Get the TrackInfo of the given track.
     * @param trackID The db id of the track.
     * @return TrackInfo or null.
     */
    fun getTrackInfo(trackID: Long): TrackInfo? {
        // Takes the first row of the id match; since _id is the primary key there is at most one.
        val tracks = queryTrackInfos("${BaseColumns._ID}=?", arrayOf(trackID.toString()), null)
        return if (tracks.isNotEmpty()) {
            tracks[0]
        } else {
            null
        }
    }

    /**
     * Get all the trackpoints for the given track
     *
     * @param trackId The db id of the track.
     * @return List of trackpoints or null.
     */
    override fun getTrackPoints(trackId: Long): ArrayList<TrackPoint>? {
        return getTrackPoints(trackId, null)
    }

    /**
     * Get all the trackpoints for the given track in the given sort order.
     *
     * @param trackId The db id of the track.
     * @param sortOrder The desired sort order.
     * @return List of trackpoints or null.
     */
    fun getTrackPoints(trackId: Long, sortOrder: String?): ArrayList<TrackPoint>? {
        // Points come back in the given sortOrder, or in the order SQLite returns them when it is
        // null.
        return queryPoints("$COL_TRACKPOINTS_TRACKID =?", arrayOf(trackId.toString()), sortOrder)
    }

    /**
     * Query trackpoints based on given parameters.
     *
     * @param selection The selection string (SQL where clause without where).
     * @param selectionArgs The selectionArgs.
     * @param sortOrder The desired sort order.
     * @return ArrayList of all matching trackpoints or null if none match. NOTE: The track id  is not part of the trackpoint! It's just used for looking up the correct trackpoints (according to the track id).
     */
    fun queryPoints(
        selection: String,
        selectionArgs: Array<String>,
        sortOrder: String?
    ): ArrayList<TrackPoint>? {
        // A query exception and a null cursor both yield null, the same result as no matching
        // rows, so callers see these cases alike.
        val c = try {
            database.query(
                TABLE_TRACKPOINTS,
                POINT_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
            ) ?: return null
        } catch (e: Exception) {
            Logger.report(e)
            return null
        }

        return try {
            c.use {
                // moveToFirst false means no rows; otherwise every row is converted with
                // readTrackPoint, so a returned list is never empty.
                if (!it.moveToFirst()) null else {
                    val points = ArrayList<TrackPoint>()
                    do {
                        val dp = readTrackPoint(it)
                        points.add(dp)
                    } while (it.moveToNext())
                    points
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    /**
     * Get the segments of the given track.
     *
     * @param trackId The db id of the track.
     * @return The segment infos (empty on error).
     */
    private fun getTrackSegments(trackId: Long): ArrayList<TrackSegmentInfo> {
        // Reads the segment rows of one track in query order; getSegmentLatLngs indexes this list
        // by position and getRecordedTrack takes the highest stop id across it. A failure is
        // reported and the list keeps whatever was collected before it.
        val segments = ArrayList<TrackSegmentInfo>()
        try {
            database.query(
                TABLE_TRACKSEGMENTS,
                arrayOf(
                    BaseColumns._ID,
                    COL_TRACKPOINTS_TRACKID,
                    COL_NAME,
                    COL_TRACKSEGMENTS_START_TPID,
                    COL_TRACKSEGMENTS_STOP_TPID
                ),
                "$COL_TRACKPOINTS_TRACKID=?",
                arrayOf(trackId.toString()),
                null,
                null,
                null
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                    // A NULL name becomes an empty string; the segment rows written by insertTrack
                    // and markTrackSegmentEnd store no name.
                    val name = c.getString(c.getColumnIndex(COL_NAME)) ?: ""
                    val info = TrackSegmentInfo(id, name, trackId)
                    // getColumnIndexOrThrow makes a missing start or stop column throw, which
                    // lands in the catch below.
                    info.startId = c.getLong(c.getColumnIndexOrThrow(COL_TRACKSEGMENTS_START_TPID))
                    info.stopId = c.getLong(c.getColumnIndexOrThrow(COL_TRACKSEGMENTS_STOP_TPID))
                    segments.add(info)
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
        }
        return segments
    }

    /**
     * All lat/lon pairs of a track; null when none exist or the query fails.
     */
    fun getTrackLatLngs(trackID: Long, sortOrder: String? = null): ArrayList<GeoPoint>? {
        return queryLatLngs(
            "$COL_TRACKPOINTS_TRACKID =?",
            arrayOf(trackID.toString()),
            sortOrder
        )
    }

    fun getSegmentLatLngs(trackID: Long, segment: Int, sortOrder: String? = null): ArrayList<GeoPoint>? {
        // A valid segment position selects that segment's id range; a negative position, a track
        // without segment rows or a position past the end falls back to the whole track. Example:
        // position 5 on a track with 3 segment rows returns every point of the track.
        if (segment >= 0) {
            val segmentInfos = getTrackSegments(trackID)
            if (segmentInfos.isNotEmpty() && segment < segmentInfos.size) {
                val si = segmentInfos[segment]
                val selectionArgs = arrayOf(trackID.toString(), si.startId.toString(), si.stopId.toString())
                return queryLatLngs(
                    "$COL_TRACKPOINTS_TRACKID =? AND ${BaseColumns._ID}>=? AND ${BaseColumns._ID}<=?",
                    selectionArgs,
                    sortOrder
                )
            }
        }

        return getTrackLatLngs(trackID, sortOrder)
    }

    /**
     * Query lat/lon values only. Track id not included.
     *
     * @param selection The selection string (SQL where clause without where).
     * @param selectionArgs The selectionArgs.
     * @return ArrayList of all matching points or null if none match.
     */
    fun queryLatLngs(
        selection: String,
        selectionArgs: Array<String>,
        sortOrder: String?
    ): ArrayList<GeoPoint>? {
        // Selects only the id, track id and coordinate columns rather than POINT_COLUMNS; errors
        // and empty results both give null.
        val c = try {
            database.query(
                TABLE_TRACKPOINTS,
                arrayOf(
                    BaseColumns._ID,
                    COL_TRACKPOINTS_TRACKID,
                    COL_TRACKPOINTS_LAT,
                    COL_TRACKPOINTS_LON
                ),
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
            ) ?: return null
        } catch (e: Exception) {
            Logger.report(e)
            return null
        }

        return try {
            c.use {
                if (!it.moveToFirst()) null else {
                    val points = ArrayList<GeoPoint>()
                    do {
                        val lat = it.getDouble(it.getColumnIndexOrThrow(COL_TRACKPOINTS_LAT))
                        val lon = it.getDouble(it.getColumnIndexOrThrow(COL_TRACKPOINTS_LON))
                        points.add(GeoPoint(lat, lon))
                    } while (it.moveToNext())
                    points
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
            null
        }
    }

    /**
     * Distinct activity values over all tracks rows, in ascending order.
     */
    fun getActivities(): ArrayList<String> {
        val activities = ArrayList<String>()
        database.rawQuery("select distinct ${COL_TRACK_ACTIVITY} from $TABLE_TRACKS order by ${COL_TRACK_ACTIVITY} ASC", null)?.use { c ->
            while (c.moveToNext()) {
                val value = c.getString(c.getColumnIndex(COL_TRACK_ACTIVITY))
                // NULL and blank activities, including those of folder rows, are left out.
                if (value != null && !value.isBlank()) {
                    activities.add(value)
                }
            }
        }

        return activities
    }

    /**
     * Get the last stored trackpoint of the given track (highest row id) or null, if the track has no points yet.
     *
     * @param trackId The db id of the track.
     * @return The trackpoint or null.
     */
    fun getLastPoint(trackId: Long): TrackPoint? {
        // Newest means highest _id, which follows insertion order because of AUTOINCREMENT, not
        // the largest time value.
        val c = database.query(
            TABLE_TRACKPOINTS,
            POINT_COLUMNS,
            "$COL_TRACKPOINTS_TRACKID =?",
            arrayOf(trackId.toString()),
            null,
            null,
            "${BaseColumns._ID} DESC",
            "1"
        ) ?: return null

        // The return inside use returns from getLastPoint itself, and use still closes the cursor.
        return c.use {
            if (it.moveToFirst()) {
                return readTrackPoint(it)
            }
            null
        }
    }

    /**
     * Both deletion entry points go through removeTracks, which also clears cache entries and
     * notifies listeners.
     */
    fun deleteTrack(trackId: Long): Boolean {
        return removeTracks(longArrayOf(trackId))
    }

    fun deleteTracks(trackIds: LongArray): Boolean {
        return removeTracks(trackIds)
    }

    /**
     * Create a track folder
     *
     * @param folderName The name of the folder.
     * @return The id of the new track folder or -1 on error.
     */
    fun createTrackFolder(ctx: Context, folderName: String): Long {
        // Folders are rows of the tracks table with itemType 1; they have no points, and tracks
        // refer to them through parentId.
        val values = ContentValues()
        values.put(COL_NAME, folderName)
        values.put(COL_TRACK_DESC, ctx.getString(StringIds2.L1))
        values.put(COL_TRACK_TIME, System.currentTimeMillis())
        values.put(COL_TRACK_ITEM_TYPE, 1)
        // Returns the new row id, or -1 when the insert fails; COL_NAME is the null-column hack,
        // used by SQLiteDatabase only when the values are empty.
        return database.insert(TABLE_TRACKS, COL_NAME, values)
    }

    /**
     * Get the highest stop point id of the segments of the given track.
     *
     * @param trackId The db id of the track.
     * @return The highest stop point id.
     */
    private fun queryMaxSegmentStop(trackId: Long): Long {
        // Highest tpStopId among the track's segment rows; markTrackSegmentEnd treats a result of
        // 0 as no segment stored yet.
        val stmt = database.compileStatement("SELECT MAX(tpStopId) FROM $TABLE_TRACKSEGMENTS where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Highest point row id of the track; markTrackSegmentEnd uses it as the stop of the new
     * segment.
     */
    private fun queryMaxPointId(trackId: Long): Long {
        val stmt = database.compileStatement("SELECT MAX(${BaseColumns._ID}) FROM $TABLE_TRACKPOINTS where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Lowest point row id of the track, the start of the first segment when no segment row exists
     * yet.
     */
    private fun queryMinPointId(trackId: Long): Long {
        val stmt = database.compileStatement("SELECT MIN(${BaseColumns._ID}) FROM $TABLE_TRACKPOINTS where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Number of segment rows of the track; getRecordedTrack, getRecordingTrack and
     * updateSegmentCount branch on whether it is above 0.
     */
    private fun countSegments(trackId: Long): Long {
        val stmt = database.compileStatement("SELECT Count(*) FROM $TABLE_TRACKSEGMENTS where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Call this if you want to break the running track into a new segment.
     *
     * The new segment starts after the stop point of the last segment (or at the first
     * recorded point) and ends at the last recorded point.
     */
    fun markTrackSegmentEnd() {
        // Example: with segment rows ending at 20 and points up to id 35, the new row covers 21 to
        // 35; with no segment rows and points 7 to 35, it covers 7 to 35.
        val lastChunkId = queryMaxSegmentStop(RECORDING_ID)
        val startId: Long = if (lastChunkId != 0L) {
            lastChunkId + 1
        } else {
            queryMinPointId(RECORDING_ID)
        }
        val stopId = queryMaxPointId(RECORDING_ID)

        Logger.log("markTrackSegmentEnd: startId: $startId stopId: $stopId")

        val values = ContentValues()
        values.put(COL_TRACKPOINTS_TRACKID, RECORDING_ID)
        values.put(COL_TRACKSEGMENTS_START_TPID, startId)
        values.put(COL_TRACKSEGMENTS_STOP_TPID, stopId)
        // Only the recording's segment rows change here; the segment count of a tracks row is set
        // later in saveRecordedTrack through updateSegmentCount.
        database.insert(TABLE_TRACKSEGMENTS, COL_TRACKPOINTS_TRACKID, values)
    }

    /**
     * Same query as queryMaxSegmentStop but public; updateSegmentCount compares its result with
     * the newest point id.
     */
    fun queryMaxStopId(trackId: Long): Long {
        val stmt = database.compileStatement("SELECT Max(tpStopId) FROM $TABLE_TRACKSEGMENTS where track_id=?")
        stmt.bindLong(1, trackId)
        return stmt.simpleQueryForLong()
    }

    /**
     * Create a track-database record based on the given track.
     *
     * @param track The track.
     * @param name THe name for the track.
     * @param dataSource The data source of the track.
     * @return The DB row id of the new track.
     */
    private fun insertTrack(track: Track, name: String?, dataSource: String): Long {
        // Inserts one tracks row and all its points, plus one segment row per segment when the
        // track has more than one. The attribute flags of trackInfo decide both the import flag
        // value and which point columns are written; absent attributes stay NULL in the point
        // rows.
        val distance = TrackDistance.totalDistance(track)
        val trackInfo = track.info
        var trackId: Long
        try {
            val values = ContentValues()
            values.put(COL_NAME, name)
            values.put(COL_TRACK_DESC, dataSource)
            values.put(COL_TRACK_POINTCOUNT, track.pointCount)
            values.put(COL_TRACK_SEGMENTS, track.segmentCount)
            // Starts true and is narrowed below to more than one segment; single-segment tracks
            // get no segment rows and are read back whole by getTrack.
            var writeSegmented = true
            if (trackInfo != null) {
                if (!trackInfo.activity.isBlank()) {
                    values.put(COL_TRACK_ACTIVITY, trackInfo.activity)
                }
                if (trackInfo.hasTime()) {
                    values.put(COL_TRACK_DURATION, trackInfo.duration)
                }
            }
            values.put(COL_TRACK_DISTANCE, distance)
            values.put(COL_TRACK_TIME, System.currentTimeMillis()) // set timestamp to now (import-time)
            // Starts at 1 so an import without any attribute flags is still stored as non-zero,
            // meaning imported; the flags read back in queryTrackInfos are added to it.
            var importFlag = 1
            if (trackInfo != null) {
                values.put(COL_TRACK_PARENT_ID, trackInfo.parentId)

                if (trackInfo.hasTime()) {
                    importFlag = BitFlags.set(importFlag, 2)
                }
                if (trackInfo.hasAltitude()) {
                    importFlag = BitFlags.set(importFlag, 4)
                }
                if (trackInfo.hasCourse()) {
                    importFlag = BitFlags.set(importFlag, 16)
                }
                if (trackInfo.hasSpeed()) {
                    importFlag = BitFlags.set(importFlag, 8)
                }
                if (trackInfo.hasAccuracy()) {
                    importFlag = BitFlags.set(importFlag, 32)
                }
            }
            values.put(COL_IMPORTED, importFlag)
            // The track row is inserted before this method's own transaction starts; when called
            // from importTracks it is covered by that method's outer transaction.
            trackId = database.insert(TABLE_TRACKS, COL_NAME, values)
            // Point and segment inserts share one transaction; nested inside the transaction of
            // importTracks, an unsuccessful end here also makes the outer one fail.
            database.beginTransaction()
            // One ContentValues is reused for every point; each point overwrites the same keys,
            // because the trackInfo flags decide the keys and do not change between points.
            val tpVals = ContentValues()
            tpVals.put(COL_TRACKPOINTS_TRACKID, trackId)
            val segments = track.segments
            writeSegmented = writeSegmented && segments.size > 1
            for (segment in segments) {
                val points = segment.points
                val pcount = points?.size ?: 0
                var stpStartId = -1L
                var stpStopId = -1L
                for (i in 0 until pcount) {
                    val polylinePoint = points!![i]
                    tpVals.put(COL_TRACKPOINTS_LAT, polylinePoint.latitude)
                    tpVals.put(COL_TRACKPOINTS_LON, polylinePoint.longitude)
                    // Without trackInfo only lat and lon are stored per point.
                    trackInfo?.let {
                        if (it.hasAltitude()) {
                            tpVals.put(COL_TRACKPOINTS_ALTITUDE, polylinePoint.altitude)
                        }

                        if (it.hasTime()) {
                            tpVals.put(COL_TRACKPOINTS_TIMESTAMP, polylinePoint.time)
                        }

                        // Speed is written when either speed or course is flagged; course itself
                        // is never written by this method.
                        if (it.hasSpeed() || it.hasCourse()) {
                            tpVals.put(COL_TRACKPOINTS_SPEED, polylinePoint.speed)
                        }

                        if (it.hasAccuracy()) {
                            tpVals.put(COL_TRACKPOINTS_ACCURACY, polylinePoint.accuracy)
                        }
                    }
                    val pointId = database.insert(TABLE_TRACKPOINTS, COL_TRACKPOINTS_TRACKID, tpVals)
                    // The first and last inserted ids of a segment become its inclusive range.
                    // Example: segments of 4 and 2 points inserted as ids 101–104 and 105–106 give
                    // segment rows (101, 104) and (105, 106).
                    if (writeSegmented) {
                        if (i == 0) {
                            stpStartId = pointId
                        }
                        if (i == pcount - 1) {
                            stpStopId = pointId
                        }
                    }
                }

                if (writeSegmented) {
                    val segVals = ContentValues()
                    segVals.put(COL_TRACKPOINTS_TRACKID, trackId)
                    segVals.put(COL_TRACKSEGMENTS_START_TPID, stpStartId)
                    segVals.put(COL_TRACKSEGMENTS_STOP_TPID, stpStopId)
                    database.insert(TABLE_TRACKSEGMENTS, COL_TRACKPOINTS_TRACKID, segVals)
                }
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.report(e)
            // Returns -1 after reporting; the finally still ends the transaction without success,
            // so the points of this track are rolled back.
            return -1
        } finally {
            database.endTransaction()
        }

        return trackId
    }


    /**
     * (Batch) import of tracks info the internal storage.
     *
     * @param tracks The tracks to import.
     * @param name The name of the track-set, if more than one track or the name of a segmented track.
     * @param dataSource A description of the data source.
     * @param progress The callback to get progress information.
     * @return Null or the list of the IDs of the data-base rows of the new tracks.
     */
    private fun importTracks(
        tracks: List<Track>?,
        name: String?,
        dataSource: String,
        progress: ImportProgress?
    ): LongArray? {
        // Null or empty input gives null without opening a transaction.
        if (tracks == null || tracks.isEmpty()) return null
        var importWithNameProp = if (name != null && !name.isBlank()) {
            name.trim()
        } else null

        val numTracks = tracks.size
        // With one track a given name renames the track itself and no folder is made; with several
        // tracks a folder is created, named after the given name or, without one, the current date
        // and time.
        if (numTracks == 1) {
            if (importWithNameProp != null) {
                // The single track's info must be non-null here, or !! throws; it receives the
                // trimmed name.
                tracks[0].info!!.name = importWithNameProp
            }
            importWithNameProp = null
        } else if (numTracks > 1) {
            if (importWithNameProp == null) {
                importWithNameProp = DateFormatter.formatDateTime(System.currentTimeMillis())
            }
        } else {
            importWithNameProp = null
        }


        // The folder and every track are written in this one transaction; the transactions of
        // insertTrack nest inside it.
        database.beginTransaction()

        val folderId = if (importWithNameProp != null) {
            createTrackFolder(context, importWithNameProp)
        } else {
            -1L
        }

        val trackIds = ArrayList<Long>()
        // trackName starts as the raw name argument; inside a folder it is replaced by each
        // track's own name.
        var trackName = name

        try {
            for (track in tracks) {
                // Tracks without content are skipped and produce no id.
                if (track.hasContent()) {
                    val trackInfo = track.info

                    // Inside a folder each track keeps its own name. Without a folder, every track
                    // gets the passed name, or keeps its own when none is passed.
                    if (folderId != -1L) {
                        // insertTrack writes this parentId into the new row, which links the track
                        // to the folder.
                        trackInfo!!.parentId = folderId
                        trackName = trackInfo.name
                    }

                    // Without a folder the passed name wins; the track's own name is used only
                    // when no name was passed.
                    val insertedId = insertTrack(track, trackName ?: trackInfo?.name, dataSource)
                    // Returning here ends the transaction without success, so the folder and all
                    // tracks inserted so far are rolled back.
                    if (insertedId == -1L) return null
                    trackIds.add(insertedId)
                }
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        // Also null when every track was skipped for lacking content; a folder row, if one was
        // made, is committed anyway.
        return if (trackIds.isNotEmpty()) trackIds.toLongArray() else null
    }

    /**
     * Import the given track into the app's storage area.
     *
     * @param ctx The context for database and other operations.
     * @param format The format of the import file. If null, we try to detect the format ourself.
     * @param uri The input file.
     * @param name The name of the track (if single log only).
     * @param importOptions Options for import.
     * @param progress Callback for progress.
     * @return The db ids of the imported tracks or null.
     */
    @Throws(IOException::class, JSONException::class)
    override fun importTrack(ctx: Context, format: ExportUtils.ExportFormat?, uri: Uri, name: String?, importOptions: ImportOptions?, progress: ImportProgress?): LongArray? {
        // An explicit format wins; otherwise it is detected from the uri, and an undetectable
        // format throws IllegalArgumentException.
        val fmt = format ?: ExportUtils.formatFromUri(ctx, uri) ?: throw IllegalArgumentException("format not handled")
        var importDesc = ctx.getString(StringIds2.g2)
        // Each supported format gets its parser and a description that insertTrack stores in the
        // desc column of each new track; formats without a branch leave parser null, and the
        // method returns null.
        val parser: DataParser? = when (fmt) {
            ExportFormat.GPX -> {
                importDesc = "GPX Import"
                GpxImporter(true)
            }

            ExportFormat.KML -> {
                importDesc = "KML Import"
                KmlImporter()
            }

            ExportFormat.KMZ -> {
                importDesc = "KML Import"
                KmzImporter()
            }

            ExportFormat.TCX -> {
                importDesc = "TCX Import"
                GpxTrackParser(true, true)
            }

            else -> null
        }

        if (parser != null) {
            try {
                // The recorder collects the parsed tracks; they are stored only when it holds at
                // least one.
                val recorder = TrackRecorder(false)
                parser.parseUri(ctx, recorder, uri, importOptions)
                if (recorder.trackCount() > 0) {
                    return importTracks(
                        recorder.getTracks(),
                        name,
                        importDesc,
                        progress
                    )
                }
            } catch (e: SAXException) {
                Logger.report(e)
                // XML parse errors are rethrown as IOException with the same message, one of the
                // declared exception types.
                throw IOException(e.localizedMessage)
            }
        }

        return null
    }

    /**
     * Deletes tracks together with every row that refers to them; returns false for null or empty
     * input or when a delete throws, and true otherwise.
     */
    private fun removeTracks(trackIds: LongArray?): Boolean {
        if (trackIds == null || trackIds.isEmpty()) return false

        // The outer transaction covers all ids, so a failure on any track rolls back the deletions
        // of the others too.
        database.beginTransaction()
        try {
            for (trackId in trackIds) {
                val selectionArgs = arrayOf(trackId.toString())
                // Each id gets a nested transaction; an exception skips its
                // setTransactionSuccessful, which makes the outer transaction fail as well when it
                // ends.
                database.beginTransaction()

                try {
                    // Rows are matched by the same id in every table: _id in tracks, track_id in
                    // the points, segments and both fast-draw tables.
                    database.delete(TABLE_TRACKS, "${BaseColumns._ID}=?", selectionArgs)
                    database.delete(
                        TABLE_TRACKPOINTS,
                        "$COL_TRACKPOINTS_TRACKID=?",
                        selectionArgs
                    )
                    database.delete(TABLE_TRACKSEGMENTS, "$COL_TRACKPOINTS_TRACKID=?", selectionArgs)

                    database.delete("fastdraw_info", "track_id=?", selectionArgs)
                    database.delete("fastdraw_points", "track_id=?", selectionArgs)

                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.report(e)
            return false
        } finally {
            database.endTransaction()
        }

        // clear cache
        val cache = DataCache.get(context)
        // Cache entries are cleared and listeners told only after the deletions were committed;
        // the early return on failure skips both.
        for (trackId in trackIds) {
            cache.remove(trackId)
        }

        notifyTracksRemoved(trackIds)
        return true
    }

    /**
     * Update name, description, activity, parent and (if set) global id of the given track.
     *
     * @param trackInfo An TrackInfo instance with data to be changed.
     */
    fun updateTrack(trackInfo: TrackInfo) {
        // Unlike updateTracks, this writes one row without an explicit transaction.
        updateTrackRow(trackInfo)
    }

    /**
     * All rows are written in one transaction; each row that matched notifies listeners on its
     * own, from inside the transaction.
     */
    fun updateTracks(trackInfos: List<TrackInfo>) {
        database.beginTransaction()
        try {
            for (ti in trackInfos) {
                updateTrackRow(ti)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Only the parent id column is written, with one ContentValues reused for every track;
     * listeners are not notified.
     */
    fun moveTracksToParent(tracks: ArrayList<TrackInfo>) {
        database.beginTransaction()
        try {
            val values = ContentValues()
            for (t in tracks) {
                values.put(COL_TRACK_PARENT_ID, t.parentId)
                database.update(TABLE_TRACKS, values, "${BaseColumns._ID}=?", arrayOf(t.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Name, description, activity and parent are always overwritten, so fields that are null in
     * trackInfo become NULL in the row.
     */
    private fun updateTrackRow(trackInfo: TrackInfo) {
        val values = ContentValues()
        values.put(COL_NAME, trackInfo.name)
        values.put(COL_TRACK_DESC, trackInfo.description)
        values.put(COL_TRACK_ACTIVITY, trackInfo.activity)
        values.put(COL_TRACK_PARENT_ID, trackInfo.parentId)

        // A global id of -1 leaves the stored value unchanged instead of writing -1.
        if (trackInfo.globalId != -1L) {
            values.put(COL_TRACK_GLOBAL_ID, trackInfo.globalId)
        }

        // update returns the number of changed rows; listeners hear only about an id that matched
        // a row.
        if (database.update(
                TABLE_TRACKS,
                values,
                "${BaseColumns._ID}=?",
                arrayOf(trackInfo.id.toString())
            ) > 0
        ) {
            notifyTracksChanged(longArrayOf(trackInfo.id))
        }
    }

    /**
     * Close a still open last segment of the recording track.
     *
     * @return The number of segments of the recording track or 0 if it has none.
     */
    private fun updateSegmentCount(): Int {
        // With no segment rows nothing is added and 0 is returned, so the saved track gets a
        // segment count of 0 and is read back as one segment.
        val segmentCount = countSegments(RECORDING_ID).toInt()
        if (segmentCount > 0) {
            val lastSegmentStopTPId = queryMaxStopId(RECORDING_ID)
            val lastPointId = queryPointAggregate(AggregateFunction.MAX, RECORDING_ID)
            var numSegments = segmentCount

            // Example: segment rows ending at 20 and a newest point id of 25 add a segment 21–25
            // and return the stored count plus one.
            if (lastPointId > lastSegmentStopTPId) {
                markTrackSegmentEnd()
                numSegments++
            }

            return numSegments
        }

        return 0
    }

    /**
     * Save the recorded track into the database.
     * @param trackInfo TrackInfo for the target track
     * @return The id of the track in the database or -1.
     */
    fun saveRecordedTrack(trackInfo: TrackInfo): Long {
        // The recording is loaded before the transaction starts; TrackMetrics gives the point
        // count, distance, duration and timestamp stored in the new row.
        val track = getRecordedTrack()
        // No recording, or one without content, saves nothing and returns -1.
        if (track == null || !track.hasContent()) return -1L
        val m = TrackMetrics(track)

        var trackId: Long = -1
        try {
            // Closing the last segment, inserting the row and reassigning points and segments
            // happen in one transaction, so a failure leaves the recording as it was.
            database.beginTransaction()

            val numSegments = updateSegmentCount()
            val timestamp = chooseTimestamp(m)
            val values = ContentValues()

            values.put(COL_NAME, trackInfo.name)
            values.put(COL_TRACK_ACTIVITY, trackInfo.activity)
            values.put(COL_TRACK_DESC, trackInfo.description)
            values.put(COL_TRACK_SEGMENTS, numSegments)
            values.put(COL_TRACK_POINTCOUNT, m.pointCount)
            values.put(COL_TRACK_DISTANCE, m.distance)
            values.put(COL_TRACK_DURATION, m.duration)
            values.put(COL_TRACK_TIME, timestamp)
            // 0 marks a recorded track; queryTrackInfos reads any non-zero value as imported.
            values.put(COL_IMPORTED, 0)
            // A parent of -1 is not written, and the column default applies.
            if (trackInfo.parentId != -1L) {
                values.put(COL_TRACK_PARENT_ID, trackInfo.parentId)
            }

            trackId = database.insert(TABLE_TRACKS, COL_NAME, values)
            val recVals = ContentValues()
            recVals.put(COL_TRACKPOINTS_TRACKID, trackId)
            // Points and segment rows move from RECORDING_ID to the new id by updating their track
            // id, leaving no rows under RECORDING_ID; segment ranges stay valid because point _ids
            // do not change.
            database.update(
                TABLE_TRACKPOINTS,
                recVals,
                "$COL_TRACKPOINTS_TRACKID=?",
                arrayOf(RECORDING_ID.toString())
            )
            database.update(
                TABLE_TRACKSEGMENTS,
                recVals,
                "$COL_TRACKPOINTS_TRACKID=?",
                arrayOf(RECORDING_ID.toString())
            )

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            // A reported failure gives -1, and endTransaction then rolls back everything in the
            // block.
            Logger.report(e)
            trackId = -1
        } finally {
            database.endTransaction()
        }

        return trackId
    }

    /**
     * Store simplified copies of the segments of the given track (bounding box and reduced points) for fast drawing.
     *
     * @param trackId The db id of the track.
     * @return false, if the track doesn't exist.
     */
    fun createFastDrawData(trackId: Long): Boolean {
        // getTrack loads every segment here because no limit is passed; returns false only when
        // the track cannot be loaded.
        val track = getTrack(trackId) ?: return false
        val reducer = PointReducer(PointReducer.Mode.Default(), TrackPoint(0.0, 0.0))
        val fastDrawSegments = ArrayList<FastDrawSegment>()
        // The segment index is the position in the loaded track, the same index
        // loadFastDrawSegment looks up; segments without points are skipped but still use up their
        // index.
        for ((segmentIx, segment) in track.segments.withIndex()) {
            val points = segment.points ?: continue
            // Each segment is reduced with the fixed parameter 10000f, and the bounding box is
            // taken from the reduced points.
            val reduced = reducer.reduce(10000f, points)
            val bbox = BoundingBox.fromPoints(reduced)
            val latLonPoints = ArrayList<GeoPoint>()
            for (tp in reduced) {
                latLonPoints.add(GeoPoint(tp.latitude, tp.longitude))
            }
            fastDrawSegments.add(FastDrawSegment(trackId, segmentIx, bbox, latLonPoints))
        }

        try {
            // Reduction is done before the transaction, which only covers the inserts; rows of all
            // segments commit together.
            database.beginTransaction()
            for (fds in fastDrawSegments) {
                val infoVals = ContentValues()
                infoVals.put("track_id", trackId)
                infoVals.put("segment", fds.segment)
                infoVals.put("bbox", fds.bbox.toDbString())
                database.insert("fastdraw_info", "track_id", infoVals)

                // One ContentValues serves every point of a segment, with lat and lon overwritten
                // before each insert.
                val pointVals = ContentValues()
                pointVals.put("track_id", trackId)
                pointVals.put("segment", fds.segment)
                for (p in fds.points) {
                    pointVals.put("lat", p.latitude)
                    pointVals.put("lon", p.longitude)
                    database.insert("fastdraw_points", "track_id", pointVals)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        return true
    }

    /**
     * Reads one point row from a cursor positioned on a row containing POINT_COLUMNS; the stored
     * altitude is a double but reaches TrackPoint as a float. The row _id becomes the point's id,
     * the value segment ranges refer to.
     */
    private fun readTrackPoint(c: Cursor): TrackPoint {
        val lat = c.getDouble(c.getColumnIndexOrThrow(COL_TRACKPOINTS_LAT))
        val lon = c.getDouble(c.getColumnIndexOrThrow(COL_TRACKPOINTS_LON))
        val speed =
            c.getFloat(c.getColumnIndexOrThrow(COL_TRACKPOINTS_SPEED)).toFloat()
        val altitude =
            c.getDouble(c.getColumnIndexOrThrow(COL_TRACKPOINTS_ALTITUDE)).toFloat()
        val course =
            c.getFloat(c.getColumnIndexOrThrow(COL_TRACKPOINTS_COURSE)).toFloat()
        val accuracy =
            c.getFloat(c.getColumnIndexOrThrow(COL_TRACKPOINTS_ACCURACY)).toFloat()
        val timeStampMs = c.getLong(c.getColumnIndexOrThrow(COL_TRACKPOINTS_TIMESTAMP))
        val tp = TrackPoint(lat, lon, altitude, speed, course, accuracy, timeStampMs)
        tp.id = c.getLong(c.getColumnIndex(BaseColumns._ID))
        return tp
    }

    /**
     * Store a new location for the recording track.
     *
     * @param trackLoc The current location.
     * @param speed The value stored as speed of the point.
     * @param course The value stored as course of the point.
     * @param altitudeSource Optional altitude source; if given, its altitude is stored instead of the location's.
     */
    fun recordPoint(
        trackLoc: Location,
        speed: Float,
        course: Float,
        altitudeSource: AltitudeSource?
    ) {
        // Each call inserts one point under RECORDING_ID; the point belongs to no segment until
        // markTrackSegmentEnd or saveRecordedTrack closes one over it.
        val values = ContentValues()
        values.put(COL_TRACKPOINTS_TRACKID, RECORDING_ID)
        values.put(COL_TRACKPOINTS_LAT, trackLoc.latitude)
        values.put(COL_TRACKPOINTS_LON, trackLoc.longitude)
        values.put(COL_TRACKPOINTS_SPEED, speed)
        // When altitudeSource is null, the location's own altitude is stored.
        values.put(COL_TRACKPOINTS_ALTITUDE, altitudeSource?.altitude ?: trackLoc.altitude)
        values.put(COL_TRACKPOINTS_COURSE, course)
        values.put(COL_TRACKPOINTS_ACCURACY, trackLoc.accuracy)
        values.put(COL_TRACKPOINTS_TIMESTAMP, trackLoc.time)
        database.insert(TABLE_TRACKPOINTS, COL_TRACKPOINTS_TRACKID, values)
    }

    // ++++++++++++  EXPORTERS ++++++++++++++

    private fun buildExportFileName(format: ExportFormat, tracks: List<TrackInfo>): String {
        // The name is built by ExportUtils.buildFileName from two string resources, the format and
        // the tracks.
        val dateTime = context.getString(CommonStrings.D0)
        val prefix = context.getString(StringIds2.i6)
        return ExportUtils.buildFileName(format, dateTime, prefix, tracks)
    }

    /**
     * Writes the track to a KML file in the app's temp directory and returns it; the track must
     * exist and carry info, since both are dereferenced with !!.
     */
    fun exportKml(ctx: Context, trackId: Long): File {
        val exportDir = AppStorageHelper.getTempDir(ctx)
        val track = getTrack(trackId)!!
        val dbFileName = buildExportFileName(ExportFormat.KML, listOf(track.info!!))
        val outFile = File(exportDir, dbFileName)

        val writer = KmlWriter(4)
        writer.write(ctx, outFile, track)

        return outFile
    }


    /**
     * Adding and removing lock on the listener list.
     */
    override fun addListener(listener: TrackChangeListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: TrackChangeListener): Boolean {
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }

    /**
     * Sends each listener the track change type with the ids; removeTracks, updateTrackRow and
     * updateTrackValues call these only after their write succeeded.
     */
    private fun notifyTracksChanged(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            for (l in listeners) {
                l.onItemsChanged(TrackChangeListener.ChangeType.TRACK, trackIds)
            }
        }
    }

    private fun notifyTracksRemoved(trackIds: LongArray) {
        if (listeners.isNotEmpty()) {
            for (l in listeners) {
                l.onItemsDeleted(TrackChangeListener.ChangeType.TRACK, trackIds)
            }
        }
    }

    /**
     * Delegates to JsonExporter with this instance's context and database.
     */
    override fun toJson(vararg trackIDs: Long): JSONObject {
        return JsonExporter().export(context, database, 10, trackIDs)
    }

    /**
     * Open the given .KML file in Google Earth.
     *
     * @param context The context of the calling application or activity.
     * @param file The .KML file to be opened.
     */
    private fun startGoogleEarth(context: Context, file: File) {
        // Targets one external activity by package and class name; if that app is not installed,
        // startActivity throws, which exportAndShare catches and reports.
        val intent = Intent().setClassName(
            "com.google.earth",
            "com.google.earth.EarthActivity"
        )
        // NEW_TASK lets the start work from any context; the grant flag lets the receiving app
        // read the content uri produced by FileUtils.getContentUri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        intent.setDataAndType(
            FileUtils.getContentUri(context, file),
            "application/vnd.google-earth.kml+xml"
        )
        intent.putExtra(
            "com.google.earth.EXTRA.tour_feature_id",
            "tour"
        )
        context.startActivity(intent)
    }

    /**
     * Folders are the tracks rows with itemType 1, sorted by name; each becomes a WaypointItem
     * with its id, its name and true as the third argument.
     */
    override fun getFolders(): ArrayList<WaypointItem> {
        val folders = ArrayList<WaypointItem>()
        database.query(
            TABLE_TRACKS,
            arrayOf(BaseColumns._ID, COL_NAME, COL_TRACK_DESC, COL_TRACK_ICON, COL_TRACK_ITEM_TYPE, COL_TRACK_GLOBAL_ID),
            "$COL_TRACK_ITEM_TYPE=?",
            arrayOf("1"),
            null,
            null,
            "$COL_NAME ASC"
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                val name = c.getString(c.getColumnIndex(COL_NAME))
                folders.add(WaypointItem(id, name, true))
            }
        }

        return folders
    }

    /**
     * Ids without a tracks row, and tracks that fail to load, are left out of the export instead
     * of failing it.
     */
    override fun exportTracks(ctx: Context, format: ExportFormat, toDir: File, fileName: String?, items: LongArray): File? {
        val infos = ArrayList<TrackInfo>()
        for (id in items) {
            getTrackInfo(id)?.let { infos.add(it) }
        }

        val outDir = toDir
        val tracks = ArrayList<Track>()

        for (info in infos) {
            val track = getTrack(info.id)
            if (track != null) {
                tracks.add(track)
            }
        }

        // Formats without a writer branch throw IllegalStateException before any file is written.
        val writer = when (format) {
            ExportFormat.GPX -> GpxExporter(ctx.getString(AppStrings.g))

            ExportFormat.KML -> KmlTrackExporter()

            ExportFormat.KMZ -> KmzExporter()

            ExportFormat.CSV -> CsvWaypointExporter()

            else -> throw IllegalStateException("not implemented")
        }

        // A given file name gets the format's extension ensured; without one, the name is built
        // from the infos of the tracks found.
        return writer.export(ctx, File(outDir, if (fileName != null) ExportUtils.ensureExtension(fileName, format) else buildExportFileName(format, infos)), tracks)
    }

    /**
     * Writes any given columns of one tracks row; returns true and notifies listeners only when a
     * row with that id exists.
     */
    fun updateTrackValues(trackId: Long, values: ContentValues): Boolean {
        val rowCount = database.update(TABLE_TRACKS, values, "${BaseColumns._ID}=?", arrayOf(trackId.toString()))
        return if (rowCount > 0) {
            notifyTracksChanged(longArrayOf(trackId))
            true
        } else {
            false
        }
    }

    // +++++++++++++ static stuff

    companion object : SQLiteDbCache<TrackDatabase>(::TrackDatabase) {

        /** The companion itself, for callers writing TrackViewModel.actions.getOrCreate(ctx). */
        val actions: TrackDatabase.Companion get() = this

        /**
         * Track id under which recordPoint stores the running recording's points;
         * saveRecordedTrack moves them to a real track id, and countTracks skips a tracks row with
         * this id.
         */
        private const val RECORDING_ID = 64558L

        private const val TABLE_TRACKS = "tracks"
        private const val TABLE_TRACKPOINTS = "trackpoints"
        private const val TABLE_TRACKSEGMENTS = "tracksegments"

        private const val COL_NAME = "name"
        private const val COL_TRACK_ACTIVITY = "activity"
        private const val COL_TRACK_DESC = "desc"
        private const val COL_TRACK_ICON = "icon"
        private const val COL_TRACK_DISTANCE = "distance"
        private const val COL_TRACK_POINTCOUNT = "points"
        private const val COL_TRACK_SEGMENTS = "segments"
        /**
         * The same column name "time" is used in tracks for the track time and in trackpoints for
         * the point time.
         */
        private const val COL_TRACK_TIME = "time"
        private const val COL_TRACK_DURATION = "duration"
        private const val COL_TRACK_AVG_SPEED = "avg_speed"
        private const val COL_TRACK_MAX_SPEED = "max_speed"
        private const val COL_IMPORTED = "imported"
        private const val COL_TRACK_ITEM_TYPE = "itemType"
        private const val COL_TRACK_PARENT_ID = "parentId"
        private const val COL_TRACK_GLOBAL_ID = "global_id"
        private const val COL_TRACK_META = "meta"

        /**
         * Also used as the track id column of tracksegments; the fast-draw tables use the literal
         * "track_id".
         */
        private const val COL_TRACKPOINTS_TRACKID = "track_id"
        private const val COL_TRACKPOINTS_LAT = "lat"
        private const val COL_TRACKPOINTS_LON = "lon"
        private const val COL_TRACKPOINTS_SPEED = "speed"
        private const val COL_TRACKPOINTS_ALTITUDE = "alt"
        private const val COL_TRACKPOINTS_COURSE = "course"
        private const val COL_TRACKPOINTS_ACCURACY = "acc"
        private const val COL_TRACKPOINTS_TIMESTAMP = "time"
        private const val COL_TRACKPOINTS_DPC = "dpc"

        private const val COL_TRACKSEGMENTS_START_TPID = "tpStartId"
        private const val COL_TRACKSEGMENTS_STOP_TPID = "tpStopId"

        /**
         * Columns read by queryTrackInfos; a column missing here makes getColumnIndex return -1
         * there.
         */
        private val TRACK_COLUMNS = arrayOf(
            BaseColumns._ID,
            COL_NAME,
            COL_TRACK_ACTIVITY,
            COL_TRACK_DESC,
            COL_TRACK_DISTANCE,
            COL_TRACK_DURATION,
            COL_TRACK_TIME,
            COL_TRACK_POINTCOUNT,
            COL_TRACK_SEGMENTS,
            COL_IMPORTED,
            COL_TRACK_ITEM_TYPE,
            COL_TRACK_PARENT_ID,
            COL_TRACK_GLOBAL_ID
        )

        /**
         * Columns read by queryPoints and getLastPoint; readTrackPoint needs the coordinate,
         * speed, altitude, course, accuracy and time columns and throws when one is missing.
         */
        private val POINT_COLUMNS = arrayOf(
            BaseColumns._ID,
            COL_TRACKPOINTS_TRACKID,
            COL_TRACKPOINTS_LAT,
            COL_TRACKPOINTS_LON,
            COL_TRACKPOINTS_SPEED,
            COL_TRACKPOINTS_ALTITUDE,
            COL_TRACKPOINTS_COURSE,
            COL_TRACKPOINTS_ACCURACY,
            COL_TRACKPOINTS_TIMESTAMP,
            COL_TRACKPOINTS_DPC
        )

        /**
         * getSegmentColumns returns this same array instance, so a caller that changes it changes
         * it for every later caller.
         */
        private val TABLE_TRACKSEGMENTS_COLUMNS = arrayOf(
            BaseColumns._ID,
            COL_NAME,
            COL_TRACKPOINTS_TRACKID,
            COL_TRACKSEGMENTS_START_TPID,
            COL_TRACKSEGMENTS_STOP_TPID
        )

        /**
         * Get the default columns for the track-segments table
         *
         * @return Array of column names.
         */
        fun getSegmentColumns() = TABLE_TRACKSEGMENTS_COLUMNS

        /**
         * Export the track as .KML file in the background and open it in Google Earth.
         *
         * @param activity The calling activity.
         * @param trackId The Id of the track to export.
         */
        fun exportAndShare(activity: FragmentActivity, trackId: Long) {
            // The instance comes from the companion's cache; the export runs on the IO dispatcher
            // and the viewer is started back on the main thread.
            val db = get(activity)
            CoroutineScope(Dispatchers.Main).launch {
                // An IOException during export yields null, and nothing is opened.
                val f: File? = withContext(Dispatchers.IO) {
                    try {
                        db.exportKml(activity, trackId)
                    } catch (e: IOException) {
                        Logger.report(e)
                        null
                    }
                }

                // Any failure to start the viewer, such as a missing app, is reported instead of
                // thrown.
                f?.let {
                    try {
                        db.startGoogleEarth(activity, it)
                    } catch (e: Exception) {
                        Logger.report(e)
                    }
                }
            }
        }

        /**
         * Jump to the show track activity for the given track.
         *
         * @param activity The calling activity.
         * @param trackId The id of the track to display.
         */
        fun showTrack(activity: FragmentActivity, trackId: Long) {
            // A single id goes through openTracks with the map centered on the track.
            openTracks(activity, longArrayOf(trackId))
        }

        /**
         * Open tracks (id based) with the mapactivity.
         *
         * @param activity The calling activity.
         * @param trackIDs The array of db ids.
         * @param centerMapOnTracks If `true` (DEFAULT), center the map on the track(s).
         */
        fun openTracks(
            activity: FragmentActivity,
            trackIDs: LongArray,
            centerMapOnTracks: Boolean = true
        ) {
            // The target class comes from ActivityRegistry; SINGLE_TOP makes an instance already
            // on top receive the intent through onNewIntent instead of a new one being created.
            val intent = Intent(activity, ActivityRegistry.get(activity).mapActivityClass)
                .apply {
                    action = Intent.ACTION_VIEW
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

            // This extra names the kind of request and "trackIds" carries the id array; the keys
            // are plain strings that the receiving activity must use unchanged.
            intent.putExtra(
                "com.miberen.view.what",
                "com.miberen.view.tracks"
            )
            intent.putExtra("trackIds", trackIDs)
            intent.putExtra("centerMapOnTrack", centerMapOnTracks)

            activity.startActivity(intent)
        }

        /**
         * Open a track segment with the mapactivity.
         *
         * @param activity The calling activity.
         * @param trackId The track db id.
         * @param segmentId The segment id.
         */
        fun openTrackSegment(
            activity: FragmentActivity,
            trackId: Long,
            segmentId: Int
        ) {
            val intent =
                Intent(activity, ActivityRegistry.get(activity).mapActivityClass)
                    .apply {
                        action = Intent.ACTION_VIEW
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }

            intent.putExtra(
                "com.miberen.view.what",
                "com.miberen.view.track_segment"
            )
            // Passes one id as a long and the segment as an int under their own keys, instead of
            // the id array used by openTracks.
            intent.putExtra("trackId", trackId)
            intent.putExtra("track.segment", segmentId)

            activity.startActivity(intent)
        }
    }
}

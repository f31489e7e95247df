package app.sync

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import com.miberen.mapapp.LazyValue
import java.sql.SQLException

/**
 * The sync data store.
 */
class SyncStore private constructor(context: Context) {

    /**
     * Basic file db helper.
     */
    private class SyncDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, dbName, null, dbVersion) {

        companion object {
            const val dbName = "sync.db"
            /**
             * Raising this number makes SQLiteOpenHelper call onUpgrade, which leaves the existing
             * table as it is.
             */
            const val dbVersion = 1
        }

        private val createSql =
            "CREATE TABLE IF NOT EXISTS sync (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "global_sync_id INTEGER NOT NULL," +
                    "local_item_id INTEGER NOT NULL," +
                    "item_type INTEGER NOT NULL," +
                    "change_type INTEGER NOT NULL," +
                    "sync_dir INTEGER NOT NULL," +
                    "change_time INTEGER NOT NULL" +
                    ");"

        /**
         * Will be called once.
         *
         * @param db The underlying database.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // onCreate runs only when the database file does not exist yet. A failure here is only
            // logged, so later inserts then run against a missing table.
            try {
                db.execSQL(createSql)
            } catch (se: SQLException) {
                Logger.report(se)
            }

        }

        /**
         * The upgrade part. No upgrades in version 1.
         *
         * @param sqLiteDatabase The underlying database.
         * @param oldVersion The old version of the database.
         * @param newVersion The new version of the database.
         */
        override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        }
    }

    private val appContext: Context = context.applicationContext

    /**
     * The database is opened at construction. On first use this creates the file and runs
     * onCreate.
     */
    private val database: SQLiteDatabase = SyncDbHelper(appContext).writableDatabase

    private val syncPrefs: SharedPreferences
        get() = appContext.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /**
     * Caches the token after the first successful read from preferences.
     */
    private var sessionToken: String? = null

    /**
     * Get the current session token.
     */
    fun getSessionToken(): String? {
        // If no token is stored, the cache stays null and every call reads the preferences again.
        if (sessionToken == null) {
            syncPrefs.getString("sesstok", null)?.let {
                sessionToken = it
            }
        }
        return sessionToken
    }

    /**
     * Record a change of an item in the sync table.
     */
    fun recordChange(
        itemType: Int,
        globalSyncId: Long,
        localItemId: Long,
        changeType: Int,
        changeTime: Long,
        direction: Int
    ) {
        // The keys match the NOT NULL columns of the sync table. SQLiteDatabase.insert returns -1
        // on failure instead of throwing.
        val cv = ContentValues()
        cv.put("item_type", itemType)
        cv.put("global_sync_id", globalSyncId)
        cv.put("local_item_id", localItemId)
        cv.put("change_type", changeType)
        cv.put("change_time", changeTime)
        cv.put("sync_dir", direction)

        database.insert("sync", null, cv)
    }

    /**
     * The constructor is private, so callers obtain instances through the companion, as in
     * SyncStore.getOrCreate(ctx).
     */
    companion object : LazyValue<SyncStore>(::SyncStore)
}

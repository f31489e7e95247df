/*
 * Opens the bundled city database read-only and serves read-only queries on it. On construction,
 * the "cities.db" asset is copied into the app's database path if no file is there yet. The file
 * is then opened through an SQLiteOpenHelper whose version comes from ActivityRegistry, and a
 * version bump copies the asset again. Instances come from the companion, which is handed the
 * private constructor. Callers can export all cities as a GPX file or count them.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.export.GpxExporter
import app.geo.FileUtils
import app.geo.Logger
import res.AppStrings
import sensors.Waypoint
import java.io.File
import java.io.IOException

class CitiesDatabase private constructor(context: Context) : DatabaseProvider {
    override val database: SQLiteDatabase

    init {
        val appContext = context.applicationContext

        val dbFile = context.getDatabasePath("cities.db")
        // The copy runs only when the file is missing; an IOException is logged, and the helper
        // still opens whatever is at that path.
        if (!dbFile.exists()) {
            try {
                copyAssetDatabase(appContext)
            } catch (e: IOException) {
                Logger.report(e)
            }

        }
        val registry = ActivityRegistry.get(appContext)

        // If this version is higher than the one stored in the file, onUpgrade below copies the
        // asset over the existing file.
        val helper = CitiesOpenHelper(appContext, registry.citiesDbVersion())
        database = helper.readableDatabase
    }

    fun exportCitiesGpx(ctx: Context, toDir: File): File {
        val items = ArrayList<Waypoint>()

        val filename = "${ctx.packageName}_cities.gpx"
        val f = File(toDir, filename)

        // This reads every row. Only lon, lat and label are used, and c.use closes the cursor even
        // if reading throws.
        val c = database.query("cities", DaoHelper.columns(), null, null, null, null, null)
        c.use {
            while (c.moveToNext()) {
                val lon = c.getDouble(c.getColumnIndex("lon"))
                val lat = c.getDouble(c.getColumnIndex("lat"))
                val label = c.getString(c.getColumnIndex("label"))
                items.add(Waypoint(label, lat, lon, -1))
            }
        }

        val expName = ctx.getString(AppStrings.gpx_exporter_name)
        val exporter = GpxExporter(expName)
        // The same filename serves as the file's name in toDir and is passed to the exporter.
        return exporter.export(ctx, f, items, filename)
    }

    fun getCityCount(): Long {
        // Returns the row count, or -1 on any exception, so a failure can be told apart from an
        // empty table (0).
        return try {
            database.compileStatement("SELECT COUNT(*) FROM cities").use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            Logger.report(e)
            -1L
        }

    }

    @Throws(IOException::class)
    private fun copyAssetDatabase(appContext: Context) {
        val `is` = appContext.assets.open("cities.db")
        val dbFile = appContext.getDatabasePath("cities.db")
        FileUtils.copy(`is`, dbFile)
    }

    private inner class CitiesOpenHelper(context: Context, dbVersion: Int) :
        SQLiteOpenHelper(context, "cities.db", null, dbVersion) {

        private val appContext: Context = context.applicationContext


        /**
         * This is left empty because tables and data come from the copied asset file, not from SQL
         * run here.
         */
        override fun onCreate(db: SQLiteDatabase) {}

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < newVersion) {
                try {
                    copyAssetDatabase(appContext)
                } catch (e: IOException) {
                    Logger.report(e)
                }

            }
        }
    }

    /**
     * The constructor is private, so the companion holds the only reference to it.
     */
    companion object : SQLiteDbCache<CitiesDatabase>(::CitiesDatabase)
}

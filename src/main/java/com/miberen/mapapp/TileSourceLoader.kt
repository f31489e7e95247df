package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import sensors.BoundingBox
import java.io.File

/**
 * A layer whose tiles come from one SQLite tile file (MBTiles): [load] opens the file read-only
 * and reads its bounds from the file's metadata ("bounds": west,south,east,north).
 */
abstract class TileSourceLoader : CachedTileLayer() {

    private var database: SQLiteDatabase? = null

    private var bounds: BoundingBox? = null

    /**
     * Sets the layer up from [config] and opens its file: the config's cache key (the file path of
     * an [OobTileLayer.OobTileInfo]), else its local cache name. Problems go to [resultHolder].
     */
    fun load(ctx: Context, config: InitConfig, resultHolder: TileResultHolder?) {
        initialize(ctx, config, resultHolder)
        val path = (config as? OobTileLayer.OobTileInfo)?.cacheKey ?: config.localCacheName
        if (path == null || !File(path).isFile) {
            resultHolder?.addError("File not found", "The tile file $path could not be found!")
            return
        }
        try {
            database?.close()
            database = null
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            database = db
            bounds = readBounds(db)
        } catch (e: SQLiteException) {
            resultHolder?.addError("Invalid tile file", e.message ?: path)
        }
    }

    private fun readBounds(db: SQLiteDatabase): BoundingBox? =
        db.rawQuery("SELECT value FROM metadata WHERE name=?", arrayOf("bounds")).use { c ->
            if (!c.moveToFirst()) return null
            val v = c.getString(0).split(",").mapNotNull { it.trim().toDoubleOrNull() }
            if (v.size != 4) null else BoundingBox(v[3], v[2], v[1], v[0])
        }

    fun getDatabase(): SQLiteDatabase? = database

    /** The bounds the file gives, null if it gives none. */
    @JvmName("boundsOrNull")
    fun getBbox(): BoundingBox? = bounds

    override fun createBbox(): BoundingBox = bounds ?: BoundingBox.world()

    override fun onBboxChanged(bbox: BoundingBox) {
        bounds = bbox
    }

    /** The task that loads [tile], null if there is none. */
    abstract fun createTileTask(tile: CachedTile): TileOverlayBase?

    override fun createTileLoader(tile: CachedTile): TileOverlayBase? = createTileTask(tile)
}

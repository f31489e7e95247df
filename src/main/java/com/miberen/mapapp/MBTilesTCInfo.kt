/*
 * Supplies tile-loading tasks that read tile bitmaps from an SQLite database for a cached tile
 * layer. createTileTask returns nothing until the source is initialized. It gives tiles outside
 * the source's bounding box a fixed out-of-bounds image task, and otherwise wraps the database in
 * a TileLoadTask. On that task, drawTile must run before run, because run reports through the
 * provider and callback that drawTile stores.
 */
package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import app.geo.Logger

/**
 * The TC info and loader implementation for using MBTiles-files as tile-source.
 *
 */
class MBTilesTCInfo : TileSourceLoader() {

    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        // With no bounding box known, every tile counts as in bounds.
        return getBbox()?.let { bbox ->
            intersectsBbox(bbox, tileX, tileY, zoomLevel)
        } ?: true
    }

    override fun createTileTask(tile: CachedTile): TileOverlayBase? {
        if (!isInitialized) return null
        if (!isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
            return CachedTileLayer.OobTileLoadTask(
                appContext!!,
                tile,
                "tile_oob_white_256.png"
            )
        }
        // When no database is available, null is returned and no task exists for this tile.
        return getDatabase()?.let { db ->
            TileLoadTask(db, tile)
        }
    }

    private class TileLoadTask(
        private val db: SQLiteDatabase,
        tile: CachedTile
    ) : TileOverlayBase(tile) {
        private val bitmapLoader: MBTilesBitmapLoader = MBTilesBitmapLoader()
        private lateinit var fsProvider: FsProvider
        private lateinit var loadCallback: LoadCallback

        /**
         * Only records the provider and callback, and the actual loading happens in run. Calling
         * run before this leaves the lateinit fields unset.
         */
        override fun drawTile(fsProvider: FsProvider, cb: LoadCallback) {
            this.fsProvider = fsProvider
            loadCallback = cb
        }

        override fun run() {
            // result code 1: tile loaded, 2: loading failed
            try {
                setLoading(true)
                val b = bitmapLoader.loadBitmap(db, tile)
                if (b != null) {
                    fsProvider.putTile(tile, BitmapTile(b))
                    fsProvider.notifyResult(loadCallback, 1, tile)
                } else {
                    fsProvider.notifyResult(loadCallback, 2, tile)
                }
            } catch (e: Exception) {
                Logger.report(e)
                fsProvider.notifyResult(loadCallback, 2, tile)
            } catch (e: OutOfMemoryError) {
                Logger.report(e)
                // Running out of memory gets its own notification rather than the failure result
                // 2.
                fsProvider.notifyOutOfMemory(loadCallback, tile)
            } finally {
                // Runs on every outcome, so the tile is released and the loading flag cleared even
                // after an exception or error.
                fsProvider.release(tile)
                setLoading(false)
            }

        }
    }
}

/*
 * A `Runnable` tile loader that decodes an image file into a `BitmapTile`, stores it in the memory
 * cache and reports state 1, 2 or 3 to the load callback.
 */
package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.File

/**
 * Loads a tile from its image file (a tile of a local folder layer).
 */
class FileTileOverlay(tile: CachedTile, private val file: File) : TileOverlayBase(tile) {

    private lateinit var fsProvider: FsProvider
    private lateinit var loadCallback: LoadCallback

    /**
     * This only stores the provider and callback. `run` must come after this call, or the lateinit
     * fields throw; `FsProvider.load` calls this first and then executes the loader.
     */
    override fun drawTile(fsProvider: FsProvider, loadCallback: LoadCallback) {
        this.fsProvider = fsProvider
        this.loadCallback = loadCallback
    }

    override fun run() {
        // result code 1: tile loaded, 2: loading failed
        try {
            setLoading(true)
            // A missing file, or one `BitmapFactory` cannot decode, gives null and result 2.
            val bmp = if (file.isFile) BitmapFactory.decodeFile(file.absolutePath) else null
            if (bmp != null) {
                fsProvider.putTile(tile, BitmapTile(bmp))
                fsProvider.notifyResult(loadCallback, 1, tile)
            } else {
                fsProvider.notifyResult(loadCallback, 2, tile)
            }
        } catch (e: OutOfMemoryError) {
            // Running out of memory empties the memory cache and reports state 3.
            Logger.report(e)
            fsProvider.notifyOutOfMemory(loadCallback, tile)
        } finally {
            // The tile id is freed whatever the outcome, so a later load of the same tile is not
            // blocked.
            fsProvider.release(tile)
            setLoading(false)
        }
    }
}

package com.miberen.mapapp

import android.graphics.BitmapFactory
import app.geo.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Loads a tile's bitmap from its file and reports the result to the load callback.
 * Tile files that cannot be decoded are deleted.
 */
open class TileFileLoader(tile: CachedTile) : TileOverlayBase(tile) {

    protected lateinit var fsProvider: FsProvider
    protected lateinit var loadCallback: LoadCallback


    /**
     * Only stores the provider and callback. It must be called before run, or the lateinit fields
     * throw on access.
     */
    override fun drawTile(fsProvider: FsProvider, cb: LoadCallback) {
        this.fsProvider = fsProvider
        loadCallback = cb
    }

    private fun loadFile(file: File) {
        // use closes the stream before the delete below is attempted.
        val corrupted = FileInputStream(file).use {
            BitmapFactory.decodeStream(it)?.let { bmp ->
                val bt = BitmapTile(bmp)
                fsProvider.saveTile(tile, bt)
                false
            } ?: run {
                // invalid file -> delete from FS
                Logger.info("Deleted corrupted tile ${file.absolutePath}")
                true
            }
        }
        if (corrupted && file.delete()) {
            Logger.info("Tile file deleted !!")
        }
        // Reports status 2 when the file was corrupted, otherwise status 1.
        fsProvider.notifyLoaded(loadCallback, if (corrupted) 2 else 1, tile)
    }

    override fun run() {
        // With no tile file, nothing is notified and the tile is not released.
        fsProvider.getTileFile(tile)?.also { file ->
            try {
                loadFile(file)
            } catch (fnf: FileNotFoundException) {
                Logger.logError(fnf)
                fsProvider.notifyLoaded(loadCallback, 2, tile)
            } catch (ioe: IOException) {
                Logger.logError(ioe)
                fsProvider.notifyLoaded(loadCallback, 2, tile)
            } catch (oom: OutOfMemoryError) {
                Logger.logError(oom)
                fsProvider.notifyError(loadCallback, tile)
            } finally {
                // Once a file was found, the tile is released on every path, including after an
                // OutOfMemoryError.
                fsProvider.release(tile)
            }
        }
    }

}

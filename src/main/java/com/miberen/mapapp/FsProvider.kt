package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The disk side of the tile cache: finds a tile's file under its cache root, loads it on a
 * background thread through the layer's loader, keeps the bitmap in the memory cache and tells the
 * load callback.
 */
class FsProvider(
    private val memoryCache: TileBitmapCache,
    private val sdcardRoot: File,
    private val appCacheRoot: File
) {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tile-disk").apply { isDaemon = true }
    }

    /** ids of the tiles being read from disk, so a tile is read once at a time */
    private val loading = HashSet<String>()

    private fun rootFor(tile: CachedTile): File =
        if (tile.tiledMapLayer.isOnline) appCacheRoot else sdcardRoot

    /**
     * @return `true` if the tile's file is on disk and still good for its layer.
     */
    fun isCached(ctx: Context, tile: CachedTile): Boolean {
        val root = rootFor(tile)
        return tile.findExistingFile(root) != null && !tile.needsRefresh(ctx, root)
    }

    fun getTileFile(tile: CachedTile): File? = tile.findExistingFile(rootFor(tile))

    /**
     * Reads the tile from disk in the background; [cb] is told when done.
     */
    fun load(tile: CachedTile, cb: LoadCallback) {
        val id = tile.tileId ?: return
        synchronized(loading) { if (!loading.add(id)) return }
        val loader = tile.tiledMapLayer.createTileLoader(tile)
        if (loader == null) {
            release(tile)
            return
        }
        loader.drawTile(this, cb)
        executor.execute(loader)
    }

    fun saveTile(tile: CachedTile, bitmapTile: BitmapTile) {
        tile.tileId?.let { memoryCache.putItem(it, bitmapTile) }
    }

    fun putTile(tile: CachedTile, bitmapTile: BitmapTile) = saveTile(tile, bitmapTile)

    fun notifyLoaded(cb: LoadCallback, state: Int, tile: CachedTile) = cb.onTileLoaded(state, tile)

    fun notifyLoadState(cb: LoadCallback, state: Int, tile: CachedTile) = notifyLoaded(cb, state, tile)

    fun notifyResult(cb: LoadCallback, state: Int, tile: CachedTile) = notifyLoaded(cb, state, tile)

    /**
     * Out of memory: the memory cache is emptied and the tile reported with state 3.
     */
    fun notifyOutOfMemory(cb: LoadCallback, tile: CachedTile) {
        memoryCache.clear()
        cb.onTileLoaded(3, tile)
    }

    fun notifyError(cb: LoadCallback, tile: CachedTile) = notifyOutOfMemory(cb, tile)

    fun release(tile: CachedTile) {
        synchronized(loading) { loading.remove(tile.tileId) }
    }

    fun finishLoading(tile: CachedTile) = release(tile)
}

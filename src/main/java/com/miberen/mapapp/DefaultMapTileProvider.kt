package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import java.io.File

/**
 * Support for online tiles and cached tiles.
 *
 * [config]: Provider configuration
 */
class DefaultMapTileProvider(
    private val config: Config
) : MapTileProvider {

    class Config(
        val ctx: Context,
        val poolSize: Int,
        val sdCardCacheRoot: File,
        val appCacheRoot: File,
        val tileLoadCallback: LoadCallback
    )

    // instead of storing the context as member variable, lets store the application context
    private val appContext = config.ctx.applicationContext

    private val memoryCache = TileBitmapCache(config.poolSize)

    private val diskCache = FsProvider(memoryCache, config.sdCardCacheRoot, config.appCacheRoot)

    /**
     * Twice the memory pool, e.g. pool 50 gives 100.
     */
    private val maxTiles = config.poolSize * 2

    /**
     * Used internally when no layer specific provider has been created (yet).
     */
    private val fallbackProvider = TileCache(
        appContext,
        memoryCache,
        config.sdCardCacheRoot,
        config.appCacheRoot,
        maxTiles
    )

    private var offline = false

    /**
     * Currently active layer specific tile provider
     */
    private var layerTileProvider: LayerTileProvider? = null

    private fun getLayerProvider(layer: TiledMapLayer): LayerTileProvider {
        // Exclusive layers get 4 load threads, others 1. One provider is reused, and only its
        // thread count is changed when the layer kind differs.
        val threadCount = if (layer.isExclusive) 4 else 1
        val provider = layerTileProvider
        if (provider == null) {
            layerTileProvider = LayerTileProvider(
                appContext,
                memoryCache, config.sdCardCacheRoot, config.appCacheRoot, maxTiles, threadCount
            )
        } else if (provider.getThreadCount() != threadCount) {
            provider.setThreadCount(threadCount)
        }
        return layerTileProvider!!
    }

    @Synchronized
    override fun setSuspended(suspended: Boolean) {
        // Only one provider is affected: the layer provider if it exists, otherwise the fallback.
        layerTileProvider?.cancelAll(suspended) ?: fallbackProvider.cancelAll(suspended)
    }

    fun invalidateTile(x: Long, y: Long, z: Int) {
        fallbackProvider.onTileStored(x, y, z)
        layerTileProvider?.onTileStored(x, y, z)
    }

    @Synchronized
    fun clearMemory() {
        memoryCache.clear()
    }

    fun releaseResources() {
        fallbackProvider.onCacheCleared()
        layerTileProvider?.onCacheCleared()
    }

    /**
     * Get the tile from the cache or trigger the load from disk or from network
     *
     * @param ctx the context.
     * @param tile resource.
     * @return bitmap or null.
     */
    fun getTile(ctx: Context, tile: CachedTile): BitmapResult? {
        // A memory hit returns at once. A miss returns null and starts a load, whose result
        // arrives through tileLoadCallback.
        val bitmap = memoryCache.getBitmap(tile.tileId ?: return null)
        if (bitmap != null) {
            return bitmap
        }

        loadTile(ctx, tile)
        return null
    }

    private fun loadTile(context: Context, tile: CachedTile) {
        try {
            // Order: disk cache, then a local layer's own loader, then the per-layer provider for
            // transparent layers, then the layer's own task. A network request is made only when online and the tile has a
            // cache key.
            if (diskCache.isCached(context, tile)) {
                diskCache.load(tile, config.tileLoadCallback)
            } else {
                when {
                    // a layer of local tiles (a tile folder, a tile file) reads them with its own loader
                    tile.tiledMapLayer is LocalPathTileLayer || tile.tiledMapLayer is TileSourceLoader ->
                        diskCache.load(tile, config.tileLoadCallback)
                    // for transparent "overlays" do always use separate per layer tile threads
                    tile.tiledMapLayer.isTransparent -> {
                        if (!isOffline()) {
                            getLayerProvider(tile.tiledMapLayer).requestTile(tile, config.tileLoadCallback)
                        }
                    }
                    // Let the layer create its own load task, else fall back to the default provider
                    else -> {
                        val task = tile.tiledMapLayer.loadTile(tile, fallbackProvider, config.tileLoadCallback)
                        if (task != null) {
                            fallbackProvider.enqueueTask(tile, task)
                        } else if (!isOffline() && tile.cacheKey != null) {
                            fallbackProvider.requestTile(tile, config.tileLoadCallback)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed load is only reported, and the tile stays missing until it is requested
            // again.
            Logger.report(e)
        }
    }

    /**
     * @return the pending tiles of the layer specific provider if there is one, else those of the fallback provider.
     */
    fun getCachedTiles(): Collection<*>? {
        val provider = layerTileProvider
        return if (provider != null) provider.getPendingTasks() else fallbackProvider.getPendingTasks()
    }

    fun getTileCount(): Int = layerTileProvider?.pendingCount ?: fallbackProvider.pendingCount

    /**
     * @return offline.
     */
    fun isOffline(): Boolean {
        return offline
    }

    /**
     * @param offline the offline to set
     */
    @Synchronized
    fun setOffline(offline: Boolean) {
        // Repeating the current state changes nothing.
        if (this.offline == offline) {
            return
        }

        if (offline) {
            if (layerTileProvider == null) {
                setSuspended()
            }
        }

        this.offline = offline
    }

    /**
     * Stops all threads and clears the cache.
     */
    @Synchronized
    fun clearAllTiles() {
        // Stops both providers' threads before the memory cache is emptied.
        fallbackProvider.shutdown()
        layerTileProvider?.shutdown()
        memoryCache.clear()
    }

    override fun toString(): String {
        return "Default MapTileProvider"
    }

}

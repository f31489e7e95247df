package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Tile threads of their own for one layer (transparent overlays), with a thread count that can be
 * changed; at most [maxTiles] tiles wait at a time.
 */
class LayerTileProvider(
    private val ctx: Context,
    private val memCache: MapCache,
    private val sdcardRoot: File,
    private val appCacheRoot: File,
    private val maxTiles: Int,
    private var threadCount: Int
) : TileCacheBase(appCacheRoot, sdcardRoot) {

    private var cache = TileCache(ctx, memCache, sdcardRoot, appCacheRoot, threadCount)

    fun getThreadCount(): Int = threadCount

    @Synchronized
    fun setThreadCount(count: Int) {
        cache.shutdown()
        threadCount = count
        cache = TileCache(ctx, memCache, sdcardRoot, appCacheRoot, count)
    }

    override val pendingCount: Int
        get() = cache.pendingCount

    override fun requestTile(tile: Tile, callback: LoadCallback) {
        if (cache.pendingCount < maxTiles) cache.requestTile(tile, callback)
    }

    override fun getPendingTasks(): Collection<TileFuture> = cache.getPendingTasks()

    override fun shutdown() = cache.shutdown()

    override fun cancelAll(recreateExecutor: Boolean) = cache.cancelAll(recreateExecutor)
}

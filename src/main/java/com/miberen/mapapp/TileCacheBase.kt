/*
 * An abstract base for tile caches: subclasses queue tile requests, track pending tasks and shut
 * down or cancel work. resolveTileFile picks the storage root, the app cache for online layers and
 * the sdcard root otherwise.
 */
package com.miberen.mapapp

import java.io.File

abstract class TileCacheBase(
    private val appCacheRoot: File,
    private val sdcardRoot: File,
    pad2Digits: Boolean = false
) {
    open fun onTileStored(tileX: Long, tileY: Long, zoom: Int) {
    }

    open fun onCacheCleared() {
    }

    abstract val pendingCount: Int

    abstract fun requestTile(tile: Tile, callback: LoadCallback)

    abstract fun getPendingTasks(): Collection<TileFuture>

    abstract fun shutdown()

    abstract fun cancelAll(recreateExecutor: Boolean)

    fun resolveTileFile(tile: CachedTile): File? {
        val root = if (tile.tiledMapLayer.isOnline) appCacheRoot else sdcardRoot
        return tile.resolveFile(root)
    }

}

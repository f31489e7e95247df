package com.miberen.mapapp

/**
 * Told when a tile load ends. [reqId]: 1 loaded, 2 failed, 3 out of memory.
 */
interface LoadCallback {
    fun onTileLoaded(reqId: Int, tile: Tile)
}

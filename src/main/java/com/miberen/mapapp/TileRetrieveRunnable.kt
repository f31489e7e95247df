package com.miberen.mapapp

/**
 * A task that gets the bitmap of one tile; run on the tile threads.
 */
abstract class TileRetrieveRunnable(val tile: CachedTile) : Runnable

package com.miberen.mapapp

/**
 * Tile retrieval that also knows how to draw the tile it fetched.
 */
abstract class TileOverlayBase(tile: CachedTile) : TileRetrieveRunnable(tile) {

    abstract fun drawTile(fsProvider: FsProvider, loadCallback: LoadCallback)

    @Volatile
    private var loadingNow = false

    /** Whether the task is loading its tile right now. */
    fun isLoading(): Boolean = loadingNow

    fun setLoading(loading: Boolean) {
        loadingNow = loading
    }

}

package com.miberen.mapapp

/**
 * A layer whose tile server URL comes from the app's tile-server lookup ([TileServerLookup]).
 */
interface IAtlTileCacheInfo {

    /** The lookup has set the layer's base URL. */
    fun onTileServerReady()

    /** The lookup failed; the layer's base URL is its fallback, if it has one. */
    fun onTileServerError(msg: String?)
}

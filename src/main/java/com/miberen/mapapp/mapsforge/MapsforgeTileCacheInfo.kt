package com.miberen.mapapp.mapsforge

import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapLayer

/**
 * An offline layer made from a mapsforge vector map file (.map): its tiles are read from the tile
 * cache (tilecache/mapsforge/z/x/y.png) where the rendered tiles of the file are kept; it never
 * fetches from a server.
 */
class MapsforgeTileCacheInfo : TiledMapLayer(null, R.string.mapsforge_map, "mapsforge", ".png", 20, 256, true) {

    init {
        retryPolicy = RetryPolicy.NoRetry
    }

    /** No server: tiles only come from the cache. */
    override fun getBaseTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = null
}

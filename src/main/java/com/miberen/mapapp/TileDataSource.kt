package com.miberen.mapapp

/**
 * A source a layer's tiles can be read from directly (e.g. a tile archive) instead of the tile cache.
 */
interface TileDataSource {

    /** The tile's image bytes, null when the source has no such tile. */
    fun readTile(tileX: Long, tileY: Long, zoom: Int): ByteArray?
}

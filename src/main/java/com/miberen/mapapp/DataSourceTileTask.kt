package com.miberen.mapapp

import java.io.File

/**
 * Stores one tile of a bulk download read from the layer's [TileDataSource] (instead of over
 * HTTP) in the tile cache.
 */
class DataSourceTileTask(
    tile: CachedTile,
    cacheDir: File,
    private val source: TileDataSource,
    listener: TileLoadListener
) : IconPickerHost(tile, cacheDir, listener) {

    override fun fetch(): Fetched {
        val bytes = source.readTile(tile.tileX, tile.tileY, tile.zoom)
        return Fetched(if (bytes != null) 200 else 404, bytes)
    }
}

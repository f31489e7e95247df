package com.miberen.mapapp

/**
 * Receives the tile events of a bulk download (TileDownloadTask), e.g. to draw its progress: the
 * tile range of a level, tiles in progress, tiles shown from their file and failed tiles.
 */
interface DownloadProgressSink {

    fun showRegionProgress(zoom: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long)

    fun updateTileProgress(tx: Long, ty: Long, zoom: Int)

    fun showTile(tx: Long, ty: Long, zoom: Int, tfPath: String)

    fun showTileError(tx: Long, ty: Long, zoom: Int)

    /** Tile bounds of the zoom level the download starts on. */
    fun onLevelBounds(level: Int, xStart: Long, xEnd: Long, yStart: Long, yEnd: Long) =
        showRegionProgress(level, xStart, yStart, xEnd, yEnd)

    fun onTileQueued(tileX: Long, tileY: Long, zoom: Int) = updateTileProgress(tileX, tileY, zoom)

    fun onTileDownloaded(tileX: Long, tileY: Long, zoom: Int) = updateTileProgress(tileX, tileY, zoom)

    /** The tile is done; [filename] is its cached file, null when there is none. */
    fun onTileDone(tileX: Long, tileY: Long, zoom: Int, filename: String?) =
        if (filename != null) showTile(tileX, tileY, zoom, filename) else showTileError(tileX, tileY, zoom)
}

package com.miberen.mapapp

/**
 * Receives the tile events of a bulk download (TileDownloadTask), e.g. to draw its progress.
 */
interface DownloadProgressSink {

    /** Tile bounds of the zoom level the download starts on. */
    fun onLevelBounds(level: Int, xStart: Long, xEnd: Long, yStart: Long, yEnd: Long)

    fun onTileQueued(tileX: Long, tileY: Long, zoom: Int)

    fun onTileDownloaded(tileX: Long, tileY: Long, zoom: Int)

    /** The tile is done; [filename] is its cached file, null when there is none. */
    fun onTileDone(tileX: Long, tileY: Long, zoom: Int, filename: String?)
}

package com.miberen.mapapp

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one tile of a bulk download into the tile cache: fetches the layer's URL of the tile
 * and writes the bytes to the tile's file under [cacheDir]. The listener hears [TileLoadListener.onTileLoaded]
 * when the tile was stored, then, for every tile whether stored or not,
 * [TileLoadListener.onTileFailed] with the stored size (0 when nothing was stored) and the status.
 */
open class IconPickerHost(
    protected val tile: CachedTile,
    protected val cacheDir: File,
    private val listener: TileLoadListener
) : Runnable {

    interface TileLoadListener {
        fun onTileLoaded(tile: CachedTile)

        fun onTileFailed(tile: CachedTile, storedSize: Int, statusCode: Int)
    }

    /** The status and, when it is 200, the tile's bytes. */
    protected class Fetched(val statusCode: Int, val bytes: ByteArray?)

    override fun run() {
        var size = 0
        var status = 0
        try {
            val fetched = fetch()
            status = fetched.statusCode
            val bytes = fetched.bytes
            val file = tile.resolveFile(cacheDir)
            if (bytes != null && bytes.isNotEmpty() && file != null) {
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                size = bytes.size
                listener.onTileLoaded(tile)
            }
        } catch (e: IOException) {
            // counted as a failed tile below
        }
        listener.onTileFailed(tile, size, status)
    }

    protected open fun fetch(): Fetched {
        val url = tile.tiledMapLayer.getBaseTileUrl(tile.tileX, tile.tileY, tile.zoom) ?: return Fetched(0, null)
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) return Fetched(code, null)
            return Fetched(code, conn.inputStream.use { it.readBytes() })
        } finally {
            conn.disconnect()
        }
    }
}

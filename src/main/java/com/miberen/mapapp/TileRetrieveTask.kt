package com.miberen.mapapp

import android.graphics.BitmapFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Fetches one tile over HTTP from its cache key (the tile URL), stores the bytes in the tile's
 * file of the disk cache and the bitmap in the memory cache, then tells the callback
 * (1 loaded, 2 failed, 3 out of memory).
 */
class TileRetrieveTask(
    private val cache: TileCache,
    tile: Tile,
    private val callback: LoadCallback
) : TileRetrieveRunnable(tile as CachedTile) {

    override fun run() {
        try {
            val url = tile.cacheKey ?: return
            val bytes = download(url)
            val bmp = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (bmp == null || bytes == null) {
                cache.notifyCallback(callback, 2, tile)
                return
            }
            cache.resolveTileFile(tile)?.let { file ->
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                cache.onTileStored(tile.tileX, tile.tileY, tile.zoom)
            }
            cache.storeInMemory(tile, BitmapTile(bmp))
            cache.notifyCallback(callback, 1, tile)
        } catch (e: IOException) {
            cache.notifyCallback(callback, 2, tile)
        } catch (e: OutOfMemoryError) {
            cache.notifyCallback(callback, 3, tile)
        } finally {
            cache.cancelTask(tile)
        }
    }

    private fun download(url: String): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn is HttpsURLConnection) conn.sslSocketFactory = cache.sslContext.socketFactory
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", cache.getPackageName())
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}

package de.miberen.tilemapview.tcs

import android.content.Context
import com.miberen.mapapp.TileResultHolder
import com.miberen.mapapp.TiledMapLayer
import sensors.BoundingBox

/**
 * A user-defined online tile layer: tiles are fetched from baseUrl + tile path (by tiling scheme)
 * + urlSuffix.
 */
class CustomTileCacheInfo : TiledMapLayer() {

    /** The tiling scheme, e.g. "osm", "google", "zyx", "tms" or "bing" (case is ignored). */
    var scheme: String? = null
        private set
    var urlSuffix: String? = null
        private set
    var boundingBox: BoundingBox? = null
        private set

    class Config(
        val scheme: String?,
        baseUrl: String,
        val urlSuffix: String?,
        label: String,
        localCacheName: String?,
        imageExtension: String?,
        val boundingBox: BoundingBox?,
        minZoomLevel: Int,
        maxZoomLevel: Int,
        tileSize: Int,
        isCacheable: Boolean,
        isTiledOverlay: Boolean
    ) : InitConfig(baseUrl, label, localCacheName, imageExtension, minZoomLevel, maxZoomLevel, tileSize, isCacheable, isTiledOverlay)

    override fun initialize(ctx: Context, initConfig: InitConfig, errorReport: TileResultHolder?) {
        if (initConfig is Config) {
            scheme = initConfig.scheme
            urlSuffix = initConfig.urlSuffix
            boundingBox = initConfig.boundingBox
        }
        super.initialize(ctx, initConfig, errorReport)
    }

    override fun getBaseTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val path = when (scheme?.lowercase()) {
            "google" -> "x=$tx&y=$ty&z=$zoomLevel"
            "zyx" -> "$zoomLevel/$ty/$tx"
            // TMS counts rows from the south edge.
            "tms" -> "$zoomLevel/$tx/${(1L shl zoomLevel) - 1 - ty}"
            "bing" -> quadKey(tx, ty, zoomLevel)
            else -> "$zoomLevel/$tx/$ty"
        }
        return "${baseUrl ?: ""}$path${urlSuffix ?: ""}"
    }

    /** Bing quad key: one digit per zoom level, bit x + 2 * bit y, most significant first. */
    private fun quadKey(tx: Long, ty: Long, zoomLevel: Int): String = StringBuilder().apply {
        for (i in zoomLevel downTo 1) {
            val mask = 1L shl (i - 1)
            append((if (tx and mask != 0L) 1 else 0) + (if (ty and mask != 0L) 2 else 0))
        }
    }.toString()
}

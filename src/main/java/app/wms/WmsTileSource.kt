package app.wms

import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan


/** The WMS protocol versions a tile source speaks. */
enum class WmsVersion(val value: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0");

    companion object {
        /** "1.3.0" gives V1_3_0, anything else V1_1_1. */
        fun of(version: String?) = if (version == V1_3_0.value) V1_3_0 else V1_1_1
    }
}

/**
 * Builds WMS GetMap requests for the tiles of the Web Mercator grid.
 *
 * srid 432623857 asks for the tile in EPSG:4326 (its bounds in degrees); the other srids
 * (3857, 900913, 102100, 102113) are Web Mercator and get the bounds in metres.
 */
open class WmsTileSource(
    val version: WmsVersion,
    val baseUrl: String,
    val srid: Int,
    val layers: String?,
    val imgFormat: String,
    val style: String?
) {
    private var suffix: String? = null
    private var transparent = false

    fun setSuffix(suffix: String?) {
        this.suffix = suffix
    }

    fun setTransparent(transparent: Boolean) {
        this.transparent = transparent
    }

    /** The GetMap URL of tile x/y at zoom z, asking for [layerNames]. */
    fun buildUrl(x: Long, y: Long, z: Int, layerNames: String? = layers): String {
        val n = (1L shl z).toDouble()
        val sb = StringBuilder(baseUrl)
        sb.append(if (baseUrl.contains('?')) (if (baseUrl.endsWith("?") || baseUrl.endsWith("&")) "" else "&") else "?")
        sb.append("SERVICE=WMS&REQUEST=GetMap&VERSION=").append(version.value)
        sb.append("&LAYERS=").append(java.net.URLEncoder.encode(layerNames ?: "", "UTF-8").replace("+", "%20").replace("%2C", ","))
        sb.append("&STYLES=").append(style ?: "")
        sb.append("&FORMAT=").append(imgFormat)
        sb.append("&TRANSPARENT=").append(if (transparent) "TRUE" else "FALSE")
        val bbox = if (srid == SRID_4326_IN_3857) {
            val w = x / n * 360.0 - 180.0
            val e = (x + 1) / n * 360.0 - 180.0
            val no = latOf(y / n)
            val so = latOf((y + 1) / n)
            // WMS 1.3.0 gives EPSG:4326 axes as lat/lon
            if (version == WmsVersion.V1_3_0) doubleArrayOf(so, w, no, e) else doubleArrayOf(w, so, e, no)
        } else {
            val size = 2 * HALF_WORLD / n
            doubleArrayOf(-HALF_WORLD + x * size, HALF_WORLD - (y + 1) * size, -HALF_WORLD + (x + 1) * size, HALF_WORLD - y * size)
        }
        val crs = if (srid == SRID_4326_IN_3857) "EPSG:4326" else "EPSG:$srid"
        sb.append(if (version == WmsVersion.V1_3_0) "&CRS=" else "&SRS=").append(crs)
        sb.append("&BBOX=").append(bbox.joinToString(",") { String.format(Locale.US, "%.9f", it) })
        sb.append("&WIDTH=").append(TILE_SIZE).append("&HEIGHT=").append(TILE_SIZE)
        suffix?.let { sb.append(if (it.startsWith("&")) "" else "&").append(it) }
        return sb.toString()
    }

    companion object {
        const val SRID_4326_IN_3857 = 432623857
        const val TILE_SIZE = 256
        const val HALF_WORLD = 20037508.342789244

        /** Latitude of the grid line at [f] (0 = north edge, 1 = south edge of the world). */
        private fun latOf(f: Double) = Math.toDegrees(atan(kotlin.math.sinh(PI * (1 - 2 * f))))

        fun create(version: String, baseUrl: String, srid: Int, layers: String?, imgFormat: String, style: String?) =
            WmsTileSource(WmsVersion.of(version), baseUrl, srid, layers, imgFormat, style)
    }
}

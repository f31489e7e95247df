package app.wmts

import app.wms.CapabilitiesProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.ln
import kotlin.math.roundToInt
import org.w3c.dom.Element

/**
 * Reads the tile matrix sets of a WMTS server from its capabilities document, which is kept in a
 * cache folder so a layer loads without the network next time.
 */
class MatrixSetReader(private val options: Options) {

    class Options(val zoomMode: ZoomMode) {
        enum class ZoomMode {
            /** the zoom level is the number the matrix identifier ends with */
            FromMatrixID,
            /** the zoom level is computed from the matrix's scale as a Web Mercator level */
            CalcEPSG3857ZoomLevels
        }
    }

    /** One level of a tile matrix set. */
    class TileMatrix(val identifier: String, val zoom: Int, val scaleDenominator: Double, val matrixWidth: Long, val matrixHeight: Long)

    /** The matrix sets of a server by identifier, and the address its GetTile requests go to. */
    class MatrixSet(val serviceUrl: String, val sets: Map<String, List<TileMatrix>>)

    /**
     * Loads the capabilities of the WMTS at [url] (a service or a GetCapabilities address) from
     * [cacheDir] or the network. Null when the document holds no tile matrix set.
     */
    fun load(url: String, cacheDir: File): MatrixSet? {
        val cached = File(cacheDir, "wmts_" + Integer.toHexString(url.hashCode()) + ".xml")
        if (!cached.exists()) {
            val capsUrl = if (url.contains("request=", ignoreCase = true)) url
                else url + (if (url.contains('?')) "&" else "?") + "SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0"
            val conn = URL(capsUrl).openConnection() as HttpURLConnection
            try {
                val bytes = conn.inputStream.use { it.readBytes() }
                cacheDir.mkdirs()
                cached.writeBytes(bytes)
            } finally {
                conn.disconnect()
            }
        }
        val doc = CapabilitiesProvider.documentBuilder().parse(cached)
        val sets = LinkedHashMap<String, List<TileMatrix>>()
        val nodes = doc.getElementsByTagNameNS("*", "TileMatrixSet")
        for (i in 0 until nodes.length) {
            val set = nodes.item(i) as Element
            // a layer's TileMatrixSetLink also has TileMatrixSet elements, holding only the id as text
            val id = child(set, "Identifier") ?: continue
            val matrices = children(set, "TileMatrix").map { m ->
                val mid = child(m, "Identifier") ?: ""
                val scale = child(m, "ScaleDenominator")?.toDouble() ?: 0.0
                val zoom = when (options.zoomMode) {
                    Options.ZoomMode.FromMatrixID -> mid.substringAfterLast(':').toInt()
                    Options.ZoomMode.CalcEPSG3857ZoomLevels -> (ln(SCALE_AT_ZOOM_0 / scale) / ln(2.0)).roundToInt()
                }
                TileMatrix(mid, zoom, scale, child(m, "MatrixWidth")?.toLong() ?: 0, child(m, "MatrixHeight")?.toLong() ?: 0)
            }
            if (matrices.isNotEmpty()) sets[id] = matrices
        }
        if (sets.isEmpty()) return null
        return MatrixSet(url.substringBefore('?'), sets)
    }

    private fun children(e: Element, tag: String): List<Element> {
        val out = ArrayList<Element>()
        var n = e.firstChild
        while (n != null) {
            if (n is Element && (n.localName ?: n.tagName) == tag) out.add(n)
            n = n.nextSibling
        }
        return out
    }

    private fun child(e: Element, tag: String): String? = children(e, tag).firstOrNull()?.textContent?.trim()

    companion object {
        /** Scale denominator of Web Mercator zoom level 0 (256 px tiles, 0.28 mm pixels). */
        const val SCALE_AT_ZOOM_0 = 559082264.0287178
    }
}

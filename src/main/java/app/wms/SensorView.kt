package app.wms

import org.w3c.dom.Element
import kotlin.math.pow

/**
 * Reads from WMS capabilities the named layers with the scale range each is shown in, so a tile
 * source can switch layers by zoom level.
 */
class SensorView {

    class ScaledLayer(val name: String, val minScale: Double, val maxScale: Double)

    class LayerSource(val url: String, val version: WmsVersion, val layers: List<ScaledLayer>) {
        /** The first layer whose scale range holds the scale of Web Mercator zoom level [zoom]. */
        fun layerAt(zoom: Int): ScaledLayer? {
            val scale = SCALE_AT_ZOOM_0 / 2.0.pow(zoom)
            return layers.firstOrNull { scale >= it.minScale && scale <= it.maxScale }
        }
    }

    fun createLayerSource(caps: CapabilitiesProvider.Capabilities): LayerSource {
        val result = ArrayList<ScaledLayer>()
        val nodes = caps.document.getElementsByTagNameNS("*", "Layer")
        for (i in 0 until nodes.length) {
            val layer = nodes.item(i) as Element
            val name = child(layer, "Name") ?: continue
            val min = child(layer, "MinScaleDenominator")?.toDoubleOrNull() ?: 0.0
            val max = child(layer, "MaxScaleDenominator")?.toDoubleOrNull() ?: Double.MAX_VALUE
            result.add(ScaledLayer(name, min, max))
        }
        return LayerSource(caps.url, caps.version, result)
    }

    /** Text of the direct child element [tag] of [e]. */
    private fun child(e: Element, tag: String): String? {
        var n = e.firstChild
        while (n != null) {
            if (n is Element && (n.localName ?: n.tagName) == tag) return n.textContent.trim()
            n = n.nextSibling
        }
        return null
    }

    companion object {
        /** Scale denominator of zoom level 0 of the Web Mercator grid (256 px tiles, 0.28 mm pixels). */
        const val SCALE_AT_ZOOM_0 = 559082264.0287178
    }
}

package app.wms

import org.w3c.dom.Element

/**
 * Loads a WMS server's GetCapabilities document (through [CapabilitiesProvider], WMS 1.3.0) and
 * reads from it the service and its layers: name, title, abstract, CRS, bounding box and the
 * legend graphic of each layer's first style.
 */
class CapabilitiesLoader {

    class LegendGraphic(val url: String?, val width: Int, val height: Int, val format: String?)

    class Style(val name: String?, val legendGraphic: LegendGraphic?)

    class Layer(
        private val name: String?,
        val title: String?,
        val abstractText: String?,
        val crs: List<String>,
        /** "north,east,south,west" in degrees, from EX_GeographicBoundingBox. */
        val bbox: String?,
        val style: Style?
    ) {
        private var minZoom = 0
        private var maxZoom = 20
        private var overlay = false

        fun getName(): String? = name
        fun getMinZoom(): Int = minZoom
        fun getMaxZoom(): Int = maxZoom
        fun isOverlay(): Boolean = overlay
        fun setMinZoom(zoom: Int) { minZoom = zoom }
        fun setMaxZoom(zoom: Int) { maxZoom = zoom }
        fun setOverlay(overlay: Boolean) { this.overlay = overlay }
    }

    class ServiceInfo(private val title: String?, val abstractText: String?) {
        fun getTitle(): String? = title
    }

    class Capabilities(val version: String, val serviceInfo: ServiceInfo, val layers: List<Layer>, val formats: List<String>) {
        /** The named layer [id]; layers without a name (groups only) are never found. */
        fun findLayer(id: String): Layer? = layers.firstOrNull { it.getName() == id }
    }

    class LayerSource(private val serviceUrl: String, val capabilities: Capabilities) {
        fun getServiceUrl(): String = serviceUrl
        fun getServiceInfo(): ServiceInfo = capabilities.serviceInfo
    }

    /** Fetches and reads the capabilities of the server at [url]; throws on network or XML errors. */
    fun loadLayerSource(url: String): LayerSource? {
        val caps = CapabilitiesProvider.create(url, "1.3.0")
        val root = caps.document.documentElement ?: return null
        val service = child(root, "Service")
        val serviceInfo = ServiceInfo(service?.let { text(it, "Title") }, service?.let { text(it, "Abstract") })
        val layers = ArrayList<Layer>()
        val nodes = caps.document.getElementsByTagNameNS("*", "Layer")
        for (i in 0 until nodes.length) {
            layers += readLayer(nodes.item(i) as Element)
        }
        val formats = child(root, "Capability")?.let { child(it, "Request") }?.let { child(it, "GetMap") }
            ?.let { children(it, "Format").map { f -> f.textContent.trim() } } ?: emptyList()
        val version = root.getAttribute("version").ifEmpty { caps.version.value }
        return LayerSource(url, Capabilities(version, serviceInfo, layers, formats))
    }

    private fun readLayer(e: Element): Layer {
        val crs = (children(e, "CRS") + children(e, "SRS")).map { it.textContent.trim() }
        val bbox = child(e, "EX_GeographicBoundingBox")?.let { b ->
            listOf("northBoundLatitude", "eastBoundLongitude", "southBoundLatitude", "westBoundLongitude")
                .map { text(b, it) ?: return@let null }.joinToString(",")
        }
        val style = child(e, "Style")?.let { s ->
            val legend = child(s, "LegendURL")?.let { l ->
                val href = child(l, "OnlineResource")?.let {
                    it.getAttributeNS("http://www.w3.org/1999/xlink", "href").ifEmpty { it.getAttribute("xlink:href") }
                }
                LegendGraphic(href?.ifEmpty { null }, l.getAttribute("width").toIntOrNull() ?: 0,
                    l.getAttribute("height").toIntOrNull() ?: 0, text(l, "Format"))
            }
            Style(text(s, "Name"), legend)
        }
        return Layer(text(e, "Name"), text(e, "Title"), text(e, "Abstract"), crs, bbox, style)
    }

    private fun children(e: Element, tag: String): List<Element> {
        val result = ArrayList<Element>()
        var n = e.firstChild
        while (n != null) {
            if (n is Element && (n.localName ?: n.tagName) == tag) result += n
            n = n.nextSibling
        }
        return result
    }

    private fun child(e: Element, tag: String): Element? = children(e, tag).firstOrNull()

    private fun text(e: Element, tag: String): String? = child(e, tag)?.textContent?.trim()
}

package app.wms

/**
 * How a WMS layer is to be requested and saved: the server ([serviceUrl], [version], image
 * [imgFormat], [srid] of the map's tiles) and the new layer's label, local cache name and overlay
 * flag, which the wizard's last page sets.
 */
class WmsLayerConfig(
    val serviceUrl: String,
    val version: String,
    val imgFormat: String,
    val srid: Int = 3857
) {
    private var label: String? = null
    private var localCacheName: String? = null
    private var overlay = false

    fun getLabel(): String? = label
    fun getLocalCacheName(): String? = localCacheName
    fun isOverlay(): Boolean = overlay
    fun setLabel(label: String?) { this.label = label }
    fun setLocalCacheName(name: String?) { localCacheName = name }
    fun setOverlay(overlay: Boolean) { this.overlay = overlay }
}

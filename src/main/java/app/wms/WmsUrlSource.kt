package app.wms

import com.miberen.mapapp.TileSourceInfo

/**
 * A WMS server as a tile source: each tile's key is its GetMap URL. [layerFor] picks the layers
 * asked for at a zoom level (the same for all levels here, see [ZldTileSource] for switching).
 */
open class WmsUrlSource(protected val wms: WmsTileSource) : TileSourceInfo {

    fun setSuffix(suffix: String?) = wms.setSuffix(suffix)

    protected open fun layerFor(zoom: Int): String? = wms.layers

    override fun buildKey(x: Long, y: Long, z: Int): String = wms.buildUrl(x, y, z, layerFor(z))

    override fun getName(): String = wms.baseUrl

    override fun getAddress(): String = wms.baseUrl

    override fun getDescription(): String? = wms.layers

    override fun getPixelSize(zoomLevel: Int): Int = 0

    override fun getCount(): Int = 0

    override fun getStatus(value: Int): Int = 0
}

/**
 * WMS sources that ask for another layer at each zoom level.
 */
object ZldTileSource {

    /** [layers] maps a zoom level to its layer; a level without an entry takes the nearest one below (else above). */
    fun fromWmsLayer(wms: WmsTileSource, layers: Map<Int, String>): WmsUrlSource = object : WmsUrlSource(wms) {
        override fun layerFor(zoom: Int): String? {
            val keys = layers.keys.sorted()
            if (keys.isEmpty()) return wms.layers
            val k = keys.lastOrNull { it <= zoom } ?: keys.first()
            return layers[k]
        }
    }

    /** Picks at each zoom level the layer whose scale range holds the level's scale. */
    fun fromLayerSource(source: SensorView.LayerSource, srid: Int, imgFormat: String): WmsUrlSource {
        val wms = WmsTileSource(source.version, source.url, srid, source.layers.joinToString(",") { it.name }, imgFormat, "")
        return object : WmsUrlSource(wms) {
            override fun layerFor(zoom: Int): String? = source.layerAt(zoom)?.name
        }
    }
}

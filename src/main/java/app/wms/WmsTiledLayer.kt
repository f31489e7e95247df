package app.wms

import android.content.Context
import android.net.Uri
import com.miberen.mapapp.NavItem
import com.miberen.mapapp.TiledMapLayer

/**
 * A user layer from a WMS server. Its base URL is the server's URL with the request parameters
 * the layer was saved with (LAYERS, VERSION, FORMAT, CRS); each tile is a GetMap of its bounds,
 * and the legend drawer shows the layer's title, abstract and legend ([WmsLegendFragment]).
 */
class WmsTiledLayer : TiledMapLayer() {

    private var source: Pair<String, WmsTileSource>? = null

    private fun wms(): WmsTileSource? {
        val url = baseUrl?.takeIf { it.isNotEmpty() } ?: return null
        source?.let { if (it.first == url) return it.second }
        return fromBaseUrl(url).also { source = url to it }
    }

    override fun getBaseTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = wms()?.buildUrl(tx, ty, zoomLevel)

    override fun getTileInfoList(ctx: Context): List<NavItem>? {
        val wms = wms()
        val layers = wms?.layers ?: return super.getTileInfoList(ctx)
        return listOf(WmsLegendFragment(wms.baseUrl, layers)) + super.getTileInfoList(ctx).orEmpty()
    }

    companion object {
        private val PARAMS = setOf("LAYERS", "VERSION", "FORMAT", "CRS", "SRS", "STYLES")

        /** The base URL a layer of [layerName] requested as [config] says is saved with. */
        fun buildBaseUrl(config: WmsLayerConfig, layerName: String): String =
            Uri.parse(config.serviceUrl).buildUpon()
                .appendQueryParameter("LAYERS", layerName)
                .appendQueryParameter("VERSION", config.version)
                .appendQueryParameter("FORMAT", config.imgFormat)
                .appendQueryParameter("CRS", "EPSG:${config.srid}")
                .build().toString()

        /** The GetMap source of a saved base URL: its request parameters taken out, the rest is the server's URL. */
        fun fromBaseUrl(url: String): WmsTileSource {
            val uri = Uri.parse(url)
            val params = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }
            fun param(name: String) = params.entries.firstOrNull { it.key.equals(name, true) }?.value
            val server = uri.buildUpon().clearQuery().apply {
                params.filterKeys { it.uppercase() !in PARAMS }.forEach { (k, v) -> appendQueryParameter(k, v) }
            }.build().toString()
            val srid = (param("CRS") ?: param("SRS"))?.substringAfter(':')?.toIntOrNull() ?: 3857
            return WmsTileSource.create(param("VERSION") ?: "1.3.0", server, srid, param("LAYERS"), param("FORMAT") ?: "image/png", param("STYLES"))
        }
    }
}

package com.miberen.mapapp

import app.wms.WmsTileSource
import app.wms.WmsUrlSource
import app.wms.WmsVersion

/**
 * The Spanish cadastre (parcels and buildings) as a transparent WMS overlay in Web Mercator.
 */
class SpainCatastralOverlay : AtlTileCacheInfo(
    R.string.spain_catastral, "esCatastro", ".png", 20, false, "escat",
    "https://ovc.catastro.meh.es/Cartografia/WMS/ServidorWMS.aspx", true
) {

    override fun initialize() {
        getBaseUrl()?.let {
            val wms = WmsTileSource(WmsVersion.V1_1_1, it, 3857, "Catastro", "image/png", "")
            wms.setTransparent(true)
            wms.setSuffix(getTileCacheConfig().suffix)
            setTileInfo(WmsUrlSource(wms))
        }
    }
}

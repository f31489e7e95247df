package com.miberen.mapapp

import app.wms.WmsTileSource
import app.wms.WmsUrlSource
import app.wms.WmsVersion
import sensors.BoundingBox

/**
 * The Spanish aerial imagery (PNOA orthophotos) of a region: its tile source comes from the app's
 * tile-server lookup, else from the national mapping agency's WMS. A variant gives the region's
 * box ([createBbox]); tiles outside it are the out-of-bounds tile.
 */
abstract class AerialTileCacheInfo : AtlasTileLayer(R.string.tf_aerial, "tfAerial", ".jpg", 19, "tfpnoa") {

    override fun createTileSource(): TileSourceInfo? =
        WmsUrlSource(WmsTileSource(WmsVersion.V1_1_1, "https://www.ign.es/wms-inspire/pnoa-ma", 3857, "OI.OrthoimageCoverage", "image/jpeg", ""))

    override fun onBboxChanged(bbox: BoundingBox) {
        // the box is fixed per variant
    }
}

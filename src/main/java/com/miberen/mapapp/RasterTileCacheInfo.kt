package com.miberen.mapapp

import app.wms.WmsTileSource
import app.wms.WmsUrlSource
import app.wms.WmsVersion
import sensors.BoundingBox

/**
 * The Spanish national topographic raster map (MTN) of a region: its tile source comes from the
 * app's tile-server lookup, else from the national mapping agency's WMS. A variant gives the
 * region's box ([createBbox]); tiles outside it are the out-of-bounds tile.
 */
abstract class RasterTileCacheInfo : AtlasTileLayer(R.string.tf_mtn_raster, "tfMtnRaster", ".jpg", 18, "tfmtn") {

    override fun createTileSource(): TileSourceInfo? =
        WmsUrlSource(WmsTileSource(WmsVersion.V1_1_1, "https://www.ign.es/wms-inspire/mapa-raster", 3857, "mtn_rasterizado", "image/jpeg", ""))

    override fun onBboxChanged(bbox: BoundingBox) {
        // the box is fixed per variant
    }
}

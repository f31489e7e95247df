/*
 * Tile cache info for the single WMS layer earth_at_night_v2 with max zoom 8, requested as
 * image/jpeg through WMS 1.1.1. initialize wraps that WMS source for the base URL in a URL source,
 * and getTileUrl returns null until this has happened.
 */
package com.miberen.mapapp

import app.wms.WmsTileSource
import app.wms.WmsUrlSource
import app.wms.WmsVersion
import res.AppStrings

class AtlEarthAtNightTileCacheInfo :
    AtlTileCacheInfo(AppStrings.earth_at_night, "EarthAtNight", ".jpg", 8, true, "atlean") {

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return getTileInfo()?.buildKey(tx, ty, zoomLevel)
    }

    override fun initialize() {
        // Nothing is set when there is no base URL.
        getBaseUrl()?.let {

            val tileSrcBuilder = WmsUrlSource(
                WmsTileSource(
                    WmsVersion.V1_1_1,
                    it,
                    900913,
                    "earth_at_night_v2",
                    "image/jpeg",
                    ""
                )
            )
            setTileInfo(tileSrcBuilder)
        }
    }
}

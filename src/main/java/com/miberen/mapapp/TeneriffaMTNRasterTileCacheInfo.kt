/*
 * Returns one region bounding box, read once at construction, from every createBbox call.
 */
package com.miberen.mapapp

import sensors.BoundingBox

class TeneriffaMTNRasterTileCacheInfo : RasterTileCacheInfo() {

    private val regionBounds  = BoundsConstants.getBoundsAlias()
    override fun createBbox(): BoundingBox {
        return regionBounds
    }
}

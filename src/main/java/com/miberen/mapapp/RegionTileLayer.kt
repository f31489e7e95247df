package com.miberen.mapapp

import sensors.BoundingBox

/**
 * A tile layer that has tiles only inside [region] (a country's or a province's map): the map
 * screen checks [covers] when it is chosen, to offer the previous layer where it has none.
 */
abstract class RegionTileLayer protected constructor(
    baseUrl: String?,
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    val region: BoundingBox
) : TiledMapLayer(baseUrl, labelResId, localCacheName, imgFileExt, maxZoomLevel) {

    /** True when the layer has tiles at [lat]/[lon] on [zoom]. */
    open fun covers(lat: Double, lon: Double, zoom: Int): Boolean =
        region.contains(lat, lon) && zoom in minZoomLevel..maxZoomLevel
}

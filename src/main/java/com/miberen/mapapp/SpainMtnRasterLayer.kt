/*
 * Defines a raster tile layer that is disabled by default and whose JPEG tiles come from a WMTS
 * service described by a capabilities document. Tiles count as in bounds when they touch either
 * the mainland box or the Canary box. getBbox, however, reports only the mainland box.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import sensors.BoundingBox
import wmts.WmtsLayerSource
import wmts.WmtsRequestBuilder
import wmts.WmtsTileSource

/**
 * [AtlasTileLayer] implementation for the Spanish MTN raster maps
 */
abstract class SpainMtnRasterLayer protected constructor() : AtlasTileLayer(TileLayerDefs.Category.RASTER, "spainMTNRaster", ".jpg", 18, "espmtn_ign_wmts") {

    private val fallbackLayerSource = mainlandBounds()
    private var primaryLayerSource = mainlandBounds()

    init {
        bbox = fullBounds()
        isEnabled = false
    }

    override fun isTileInBounds(l: Long, l1: Long, i: Int): Boolean {
        // A tile in neither box is rejected, including tiles lying between the two regions.
        return intersectsBbox(mainlandBounds(), l, l1, i) || intersectsBbox(canaryBounds(), l, l1, i)
    }

    override fun getBbox(): BoundingBox {
        return fallbackLayerSource
    }

    override fun createTileSource(): TileSourceInfo? {
        var tsi: TileSourceInfo? = null
        // Any failure while building the source is logged, and null is returned instead of an
        // exception being thrown.
        try {
            val builder = WmtsRequestBuilder()
                    .capabilitiesUrl("https://www.ign.es/wmts/mapa-raster?service=wmts&request=getcapabilities")!!
            val src = WmtsLayerSource(builder, "GoogleMapsCompatible", "MTN")
            src.setMimeType("image/jpeg")
            tsi = WmtsTileSource(src)
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return tsi
    }

    override fun getCacheInfo(ctx: Context): TiledMapLayer.LoadError {
        return TiledMapLayer.LoadError(TileLayerDefs.Category.DEFAULT)
    }

    override fun getTileInfoList(ctx: Context): List<NavItem> {
        return listOf(NavItem.AnnotationItem(getCacheInfo(ctx)))
    }
}

package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import app.waypoints.MapOverlay
import java.io.File
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.ScreenPoint

/**
 * What overlays, fragments and activities see of a map view: its position (centre, zoom, heading,
 * scale), the conversion between lat/lon and screen pixels, its tile layers and its overlays.
 */
interface MapViewHolder {

    /** Where an overlay goes among the others: under all (GROUND), or over all (TOPMOST). */
    enum class LayerType { GROUND, DEFAULT, TOPMOST }

    object MapViewHelper {
        /**
         * Sets up a new map view: tiles from [storageRoot], [layer] as its map, [callback] told of
         * its events, centred on the world at zoom 2 until the caller moves it.
         */
        fun setup(mapView: ScreenTileMapView2, ctx: Context, storageRoot: File, layer: TiledMapLayer?, callback: TileMapViewCallback) {
            mapView.initialize(ctx, storageRoot, layer, callback, 0.0, 0.0, 2)
        }
    }

    val zoomLevel: Int
    val heading: Float
    val baseScale: Float
    var tiledMapLayer: TiledMapLayer?
    var tiledOverlay: TiledMapLayer?

    /** The zoom level as Web Mercator tiles of 256 px at scale 1 would have it for the current scale. */
    val zoomLevelAdjustedToEPSG3857: Int

    fun setZoomLevel(zoom: Int)
    fun setBaseScale(scale: Float)
    fun setMapCenter(center: GeoPoint)
    fun setCenter(center: GeoPoint) = setMapCenter(center)
    fun getCenter(): GeoPoint
    fun fillCenter(out: GeoPoint) = out.setLatLon(getCenter().latitude, getCenter().longitude)

    /** The lat/lon box the screen shows (of its rotated corners). */
    fun fillBounds(out: BoundingBox)
    fun fillBoundingBox(out: BoundingBox) = fillBounds(out)
    fun fillViewport(out: BoundingBox) = fillBounds(out)
    fun getViewBounds(out: BoundingBox) = fillBounds(out)
    fun getZoomForBox(bbox: BoundingBox): Int

    /** Screen position of lat/lon in [out]; with [clip], `false` when it is off screen. */
    fun toScreen(lat: Double, lon: Double, out: ScreenPoint, clip: Boolean): Boolean
    fun toScreen(point: GeoPoint3, out: ScreenPoint): ScreenPoint = out.also { toScreen(point.latitude, point.longitude, it, false) }
    fun toScreen(location: Location, out: ScreenPoint): ScreenPoint = out.also { toScreen(location.latitude, location.longitude, it, false) }
    fun toScreenPoint(point: GeoPoint3, out: ScreenPoint) = toScreen(point, out)
    fun toPixels(point: GeoPoint3, out: ScreenPoint) = toScreen(point, out)
    fun project(point: GeoPoint3, out: ScreenPoint) = toScreen(point, out)
    fun geoToScreen(point: GeoPoint3, out: ScreenPoint) = toScreen(point, out)

    /** The lat/lon under screen point x/y, in [out] (a new point if null). */
    fun findGeoPoint(x: Float, y: Float, out: GeoPoint?): GeoPoint

    /**
     * Clips the segment between two lat/lon points to the screen; the screen ends go to [start] and
     * [end]. `false` when no part of it is on screen.
     */
    fun clipSegment(lat1: Double, lon1: Double, lat2: Double, lon2: Double, start: ScreenPoint, end: ScreenPoint, extendByMargin: Boolean): Boolean

    fun addOverlay(overlay: MapOverlay) = addOverlay(overlay, LayerType.DEFAULT)
    fun addOverlay(overlay: MapOverlay, type: LayerType)
    fun addOverlayAtBottom(overlay: MapOverlay) = addOverlay(overlay, LayerType.GROUND)
    /** `true` when the overlay was on the map. */
    fun removeOverlay(overlay: MapOverlay): Boolean
    fun clear()

    /** The overlays drawn with the map (ground and default), in drawing order. */
    fun getMapOverlays(): List<MapOverlay>

    /** The overlays drawn over all others. */
    fun getViewOverlays(): List<MapOverlay>

    /** Draws the overlays of the [types] (all if null) for the tile at tx/ty of the current zoom into [bitmap]. */
    fun renderOverlays(bitmap: Bitmap, tx: Long, ty: Long, scale: Float, types: Array<Class<*>>?)

    /** Runs [r] once the view has its size and a layer (at once if it has). */
    fun runWhenReady(r: Runnable)

    fun refresh()
    fun requestRepaint() = refresh()
    fun invalidate()
    fun postInvalidate()
    fun showsAllLayers(): Boolean
    fun setRoundedCornersRadius(radius: Float)
}

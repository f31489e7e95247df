/*
 * Draws a set of alternative routes on the map, one of which is selected. setRoutes starts a
 * PointDataGenerator for each route that has segments, inside a RouteEntry whose callback marks
 * the entry ready and asks for a repaint. draw first paints every ready, unselected entry with the
 * translucent black border paint, then the selected entry on top in the route color with start and
 * end markers. The map view is captured during draw, so repaint requests can only happen after the
 * first draw that had routes.
 */
package app.navigation.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.geo.PointDataGenerator
import app.geo.WaypointThumbProvider
import app.waypoints.MapOverlay
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapViewHolder
import com.miberen.mapapp.StringIds2
import sensors.BoundingBox
import sensors.GeoPoint3
import sensors.RouteResponse
import sensors.ScreenPoint
import theme.Colors

class RouteLinesOverlay(ctx: Context) : MapOverlay() {
    /**
     * Only decides whether anything is drawn; the geometry comes from entries.
     */
    private var routes: List<RouteResponse>? = null
    /**
     * An index into entries, not into routes. Routes without segments get no entry. For example,
     * with routes A (no segments), B and C, index 0 selects B.
     */
    private var selectedIndex = 0
    private var mapView: MapViewHolder? = null

    private val renderer: WaypointThumbProvider = WaypointThumbProvider()
    private val viewport = BoundingBox()
    private val tmpPoint = ScreenPoint()

    private val routePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenIds.dimenM)
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, Colors.S)
        // Out of 255, so the selected route is slightly translucent over the alternatives.
        alpha = 196
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val borderPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenIds.dimenI)
        style = Paint.Style.STROKE
        color = Color.BLACK
        alpha = 96
    }

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private val markerRadius = ctx.resources.getDimension(DimenIds.dimenM)
    private val startColor = ContextCompat.getColor(ctx, Colors.U)
    private val endColor = ContextCompat.getColor(ctx, Colors.R)

    init {
        zOrder = 204
    }

    /**
     * An inner class so that the generator callback can reach the captured mapView.
     */
    private inner class RouteEntry(
        val route: RouteResponse,
        val generator: PointDataGenerator
    ) : PointDataGenerator.Callback {
        /**
         * Entries that are not yet ready are skipped in draw.
         */
        var isReady = false
        override fun onGenerated(pdg: PointDataGenerator) {
            isReady = true
            // Before the first draw mapView is null, so no repaint is requested.
            mapView?.requestRepaint()
        }
    }

    private val entries = ArrayList<RouteEntry>()

    private fun drawMarker(
        canvas: android.graphics.Canvas,
        mapView: MapViewHolder,
        p: GeoPoint3,
        color: Int
    ) {
        // viewport must already be filled by draw for this check to match the current view.
        if (this.viewport.contains(p)) {
            mapView.toScreenPoint(p, this.tmpPoint)
            this.fillPaint.color = color
            canvas.drawCircle(
                this.tmpPoint.x,
                this.tmpPoint.y, this.markerRadius, this.fillPaint
            )
        }
    }

    override fun getName(ctx: android.content.Context): String {
        return ctx.getString(StringIds2.f3)
    }

    override fun draw(
        canvas: android.graphics.Canvas,
        mapView: MapViewHolder,
        drawTarget: MapOverlay.DrawTarget,
        sourceToScreen: Matrix?
    ) {
        val routes = this.routes
        if (!routes.isNullOrEmpty()) {
            // Stored so that RouteEntry callbacks can request repaints on this view.
            this.mapView = mapView
            mapView.fillBoundingBox(this.viewport)
            val zoomLevel = mapView.zoomLevel
            val baseScale = mapView.baseScale
            for ((idx, entry) in entries.withIndex()) {
                // The unselected routes are drawn first so that the selected one covers them.
                if (idx != selectedIndex && entry.isReady) {
                    val points = entry.generator.pointsForZoom(zoomLevel, baseScale)
                    renderer.drawPoints(canvas, mapView, viewport, points, borderPaint)
                }
            }

            // An index beyond the entries draws no highlighted route and no markers.
            if (selectedIndex < entries.size) {
                val entry = entries[selectedIndex]
                if (entry.isReady) {
                    val points = entry.generator.pointsForZoom(zoomLevel, baseScale)
                    renderer.drawPoints(canvas, mapView, viewport, points, routePaint)
                    // The markers use the first and last points of the zoom-specific list.
                    drawMarker(canvas, mapView, points.first(), startColor)
                    drawMarker(canvas, mapView, points.last(), endColor)
                }
            }
        }
    }

    fun setSelectedIndex(index: Int) {
        // Stores the index only; the change appears on the next draw.
        selectedIndex = index
    }

    fun setRoutes(routes: List<RouteResponse>?) {
        // A null or empty list keeps the old entries, but routes is set to it, so draw shows
        // nothing.
        if (!routes.isNullOrEmpty()) {
            entries.clear()

            for (route in routes) {
                // Routes without segments are skipped, which shifts the entry indexes.
                route.segments?.let { segments ->
                    val pdg = PointDataGenerator()
                    val entry = RouteEntry(route, pdg)
                    pdg.generate(segments, entry)
                    entries.add(entry)
                }
            }
        }
        this.routes = routes
    }
}

/*
 * Draws a navigable route on the map: the route line split into a reached part and a remaining
 * part, start and end markers, and diagnostic markers and text. setRoute passes the route's points
 * to a RoutePointCache, which builds reduced point sets in the background and turns pointsVisible
 * on when it finishes. setNavUpdate stores the latest NavigationState, which supplies the location
 * marker and the status text. Each draw fills the viewport, picks the points for the zoom level,
 * splits them at the route's last reached index, and then adds the diagnostics. All screen
 * conversions write into the shared tmpPoint.
 */
package app.navigation.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.geo.WaypointThumbProvider
import app.waypoints.MapOverlay
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapViewHolder
import navigation.NavigableRoute
import navigation.NavigationState
import sensors.BoundingBox
import sensors.GeoPoint3
import sensors.ScreenPoint
import theme.Colors
import theme.Dimens

class NavigableRouteOverlay(ctx: Context) : MapOverlay() {

    /**
     * detailEnabled is false, so at an effective zoom of 17 or more the cache returns the full,
     * unreduced point list.
     */
    private val pointCache = RoutePointCache(false)

    private val viewport = BoundingBox()
    private val renderer = WaypointThumbProvider()

    private val routePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenIds.dimenM)
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, Colors.S)
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * A copy of routePaint with a different color, used for the part of the route that has already
     * been reached.
     */
    private val routeAltPaint = Paint(routePaint).apply {
        color = ContextCompat.getColor(ctx, Colors.T)
    }

    @Suppress("unused")
    private val whitePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenIds.dimenR)
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val markerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
    }

    private val markerRadius = ctx.resources.getDimension(DimenIds.dimenO)
    private val startColor = ContextCompat.getColor(ctx, Colors.U)
    private val endColor = ContextCompat.getColor(ctx, Colors.R)

    /**
     * Scratch point that every toScreenPoint call overwrites, so its coordinates must be read
     * before the next conversion.
     */
    private val tmpPoint = ScreenPoint()

    private var route: NavigableRoute? = null
    private var pointsVisible = false
    private val appContext = ctx.applicationContext

    private var navUpdate: NavigationState? = null


    /**
     * Reset at the start of each draw and shown in the diagnostic text.
     */
    private var drawnCount = 0

    init {
        setZOrder(203)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.RED
        textSize = ctx.resources.getDimension(Dimens.u)
    }
    private val textBaseline = ctx.resources.getDimension(DimenIds.dimenP)

    private val magentaPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenIds.dimenE)
        color = Color.MAGENTA
    }

    private val circlePaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
    }
    private val circleRadius = ctx.resources.getDimension(DimenIds.dimenR)

    /**
     * Draw the route based on its state.
     */
    private fun drawRoute(canvas: Canvas, mapView: MapViewHolder, route: NavigableRoute) {
        // current segment
        val snappedSegment = route.currentSegment
        if (snappedSegment != null) {
            mapView.toScreenPoint(snappedSegment.start, tmpPoint)
            // The start coordinates are copied out because the next conversion overwrites
            // tmpPoint.
            val startX = tmpPoint.x
            val startY = tmpPoint.y
            mapView.toScreenPoint(snappedSegment.end, tmpPoint)
            canvas.drawLine(startX, startY, tmpPoint.x, tmpPoint.y, magentaPaint)
        }

        // The markers are drawn in order: magenta current point, yellow location, cyan snapped
        // position. Later markers cover earlier ones where they overlap.
        drawMarker(canvas, mapView, route.currentPoint, Color.MAGENTA)

        navUpdate?.location?.let { loc ->
            drawMarker(canvas, mapView, loc, Color.YELLOW)
        }

        drawMarker(canvas, mapView, route.snappedPosition, Color.CYAN)

        // diagnostic info
        canvas.drawText("Drawn Points: $drawnCount", 32f, textBaseline, textPaint)

        navUpdate?.let {
            // The second text line sits 1.3 text heights below the first. For example, a text size
            // of 30 places it 39 pixels lower.
            val y = textBaseline + textPaint.textSize * 1.3f
            canvas.drawText(it.status.getDescription(appContext), 32f, y, textPaint)
        }
    }

    private fun drawMarker(
        canvas: Canvas,
        mapView: MapViewHolder,
        point: GeoPoint3?,
        color: Int
    ) {
        // A null position simply draws no marker.
        point ?: return
        mapView.toScreenPoint(point, tmpPoint)
        circlePaint.color = color
        canvas.drawCircle(tmpPoint.x, tmpPoint.y, circleRadius, circlePaint)

    }

    /**
     * Returns the name of the overlay.
     */
    override fun getName(ctx: Context): String {
        return "NavigableRouteOverlay"
    }

    /**
     * Draw the overlay.
     */
    override fun draw(
        canvas: Canvas,
        mapView: MapViewHolder,
        drawTarget: MapOverlay.DrawTarget,
        sourceToScreen: Matrix?
    ) {
        val r = route ?: return
        // Refreshed on every draw; the renderer and the start and end marker checks both use it.
        mapView.fillBoundingBox(viewport)

        drawnCount = 0
        if (pointsVisible) {
            // The cache returns a copy taken under its lock, so a background rebuild does not
            // change this list while it is being drawn.
            val points = pointCache.getPointsForZoom(mapView.zoomLevel, mapView.baseScale)

            val lastReachedIndex = r.findLastReachedIndex()

            // Only an index above 0 splits the route; otherwise the whole route is drawn in the
            // main color.
            if (lastReachedIndex > 0) {
                val currentPoint = r.snappedPosition

                // Example: with a last reached index of 5 and points indexed 0, 3, 7 and 9, this
                // part holds 0 and 3 and the main part holds 7 and 9.
                val alternateRoute = points.filter { it.index <= lastReachedIndex }
                if (alternateRoute.isNotEmpty()) {
                    val routePoints = ArrayList<GeoPoint3>(alternateRoute)
                    // The snapped position is appended here and put first at 279, so the two parts
                    // meet at the current position.
                    if (currentPoint != null) routePoints.add(currentPoint)
                    renderer.drawPoints(canvas, mapView, viewport, routePoints, routeAltPaint)
                    drawnCount += routePoints.size
                }

                val mainRoute = points.filter { it.index > lastReachedIndex }
                if (mainRoute.isNotEmpty()) {
                    val routePoints = ArrayList<GeoPoint3>(mainRoute)
                    if (currentPoint != null) routePoints.add(0, currentPoint)
                    renderer.drawPoints(canvas, mapView, viewport, routePoints, routePaint)
                    drawnCount += routePoints.size

                }
            } else {
                renderer.drawPoints(canvas, mapView, viewport, points, routePaint)
                drawnCount = points.size
            }
        }

        val firstPoint = r.firstPoint
        // Start and end markers are drawn only when they lie inside the visible area.
        if (viewport.contains(firstPoint)) {
            mapView.toScreenPoint(firstPoint, tmpPoint)
            markerPaint.color = startColor
            canvas.drawCircle(tmpPoint.x, tmpPoint.y, markerRadius, markerPaint)
        }

        val lastPoint = r.lastPoint
        if (viewport.contains(lastPoint)) {
            mapView.toScreenPoint(lastPoint, tmpPoint)
            markerPaint.color = endColor
            canvas.drawCircle(tmpPoint.x, tmpPoint.y, markerRadius, markerPaint)
        }

        // Drawn last, so the diagnostics appear on top of the route and its markers.
        drawRoute(canvas, mapView, r)
    }

    fun setNavUpdate(update: NavigationState?) {
        // Stores the update only; it appears on the next draw.
        navUpdate = update
    }

    /**
     * Set the route and load its simplified geo point representation.
     */
    fun setRoute(newRoute: NavigableRoute?) {
        // A null route leaves the cache and pointsVisible as they are, and draw then returns
        // early.
        if (newRoute != null) {
            pointsVisible = false
            // The points stay hidden until the cache's background coroutine calls back with true.
            // If a load is already running, the cache ignores this call and the callback is not
            // invoked.
            pointCache.loadPoints(newRoute.routePoints) {
                pointsVisible = it
            }
        }
        // Set right away, so the markers and diagnostics can draw before the points have finished
        // loading.
        route = newRoute
    }
}

package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.MotionEvent
import app.routes.WaypointDatabase
import app.waypoints.MapOverlay
import layers.PolylineHit
import sensors.GeoPoint
import sensors.ScreenPoint
import sensors.WaypointItem

/**
 * A point-to-point route: its points joined by straight lines, the start and end icons, and a
 * dashed line from the current location to the first point. Points that are stored waypoints
 * carry their id; a route of such points only is in [mode] 1.
 */
class P2PRouteOverlay(ctx: Context, color: Int, lineWidth: Float) : MapOverlay() {

    private val appContext = ctx.applicationContext
    private val icons = MapIconProvider(ctx)
    private val points = ArrayList<GeoPoint>()
    private val ids = ArrayList<Long>()
    private var current: GeoPoint? = null
    private var showStartIcon = true
    private var showEndIcon = true
    private var busy = false

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = lineWidth
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val approachPaint = Paint(linePaint).apply { pathEffect = DashPathEffect(floatArrayOf(3 * lineWidth, 2 * lineWidth), 0f) }
    private val path = Path()
    private val p = ScreenPoint()
    private val touchReach = 16 * ctx.resources.displayMetrics.density
    private val drawn = PolylineHit()

    /** The stored route shown; -1 for a route being built. */
    var routeId = -1L

    /** 1 when every point is a stored waypoint, else 0. */
    val mode: Int
        @Synchronized get() = if (ids.isNotEmpty() && ids.all { it != -1L }) 1 else 0

    /** The ids of the points that are stored waypoints, in route order. */
    val waypointIds: List<Long>
        @Synchronized get() = ids.filter { it != -1L }

    /** Appends [point]; null ends the route, clearing its points. */
    @Synchronized
    fun addPoint(point: GeoPoint?) {
        if (point == null) {
            points.clear()
            ids.clear()
            return
        }
        points.add(point)
        ids.add((point as? WaypointItem)?.id ?: -1L)
    }

    @Synchronized
    fun removePoints(deletedIds: List<Long>) {
        for (i in points.indices.reversed()) {
            if (ids[i] != -1L && deletedIds.contains(ids[i])) {
                points.removeAt(i)
                ids.removeAt(i)
            }
        }
    }

    /** Marked while a route is being computed; [computeRoute] clears it. */
    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    /**
     * Makes the route of the stored waypoints [pointIds], in that order (unknown ids are
     * skipped), in place of the points shown; returns its points.
     */
    @Synchronized
    fun computeRoute(pointIds: LongArray): List<GeoPoint> {
        addPoint(null)
        for (wp in WaypointDatabase.getInstance(appContext).getWaypoints(*pointIds)) {
            points.add(GeoPoint(wp.latitude, wp.longitude))
            ids.add(wp.id)
        }
        busy = false
        return getPoints()
    }

    /** Takes the route shown off the map when its id is among [routeIds]. */
    @Synchronized
    fun removeRoutes(routeIds: List<Long>) {
        if (routeId in routeIds) {
            addPoint(null)
            routeId = -1L
        }
    }

    /** The overlay draws one route, so every route shown has its line colour. */
    fun getRouteColor(id: Long): Int = linePaint.color

    @Synchronized
    fun pointCount() = points.size

    @Synchronized
    fun getPoints(): List<GeoPoint> = ArrayList(points)

    /** Index 0 is the route's line, 1 the line from the current location. */
    fun setColor(index: Int, color: Int) {
        if (index == 0) linePaint.color = color else approachPaint.color = color
    }

    fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
        approachPaint.strokeWidth = width
    }

    fun setShowStartIcon(show: Boolean) {
        showStartIcon = show
    }

    fun setShowEndIcon(show: Boolean) {
        showEndIcon = show
    }

    fun setCurrentLocation(loc: Location) {
        current = GeoPoint.fromLocation(loc)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        if (points.isEmpty()) return
        current?.let { c ->
            transform(mapView, c, projection, p)
            val x = p.x
            val y = p.y
            transform(mapView, points[0], projection, p)
            canvas.drawLine(x, y, p.x, p.y, approachPaint)
        }
        path.rewind()
        drawn.clear()
        points.forEachIndexed { i, pt ->
            transform(mapView, pt, projection, p)
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            drawn.add(p.x, p.y)
        }
        canvas.drawPath(path, linePaint)
        if (showStartIcon) icons.draw(canvas, MapIconProvider.IconEntry.TrackStart, transform(mapView, points.first(), projection, p).x, p.y)
        if (showEndIcon && points.size > 1) icons.draw(canvas, MapIconProvider.IconEntry.TrackEnd, transform(mapView, points.last(), projection, p).x, p.y)
    }

    /** True when [e] touches the route as last drawn. */
    @Synchronized
    fun onTouch(e: MotionEvent): Boolean = points.isNotEmpty() && drawn.distanceTo(e.x, e.y) <= touchReach
}

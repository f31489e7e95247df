/*
 * RouteDebugOverlay copies the list given to each setter, and onDraw reads those copies while
 * holding the same instance lock, so a draw never sees a list halfway through being replaced. Each
 * draw first strokes the segment, then places arrows from the start of the list onward, skipping
 * any that fall too close to the one drawn before.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import app.waypoints.MapOverlay
import sensors.GeoPoint
import sensors.ScreenPoint
import kotlin.math.hypot

/**
 * Shows one part of a route over the map: the [setSegment] line and the direction [setArrows]
 * along it (arrows closer on screen than their own size to the last one drawn are left out).
 */
class RouteDebugOverlay(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density
    /**
     * At density 2 the arrow size is 20 px; the triangle's tip sits that far above its centre.
     */
    private val arrowSize = 10 * density

    private val segmentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.MAGENTA
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE
        style = Paint.Style.FILL
    }

    private var segment: List<GeoPoint> = emptyList()
    private var arrows: List<RoutingUtils.Arrow> = emptyList()
    private val path = Path()
    private val arrowPath = Path()
    private val p = ScreenPoint()

    @Synchronized
    fun setSegment(points: ArrayList<GeoPoint>) {
        // A copy, so later changes the caller makes to its own list don't reach the drawing.
        segment = ArrayList(points)
    }

    @Synchronized
    fun setArrows(list: List<RoutingUtils.Arrow>) {
        arrows = ArrayList(list)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        // A single point makes no line, so a segment needs at least two points.
        if (segment.size > 1) {
            path.rewind()
            segment.forEachIndexed { i, pt ->
                transform(mapView, pt, projection, p)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            canvas.drawPath(path, segmentPaint)
        }
        // NaN marks that no arrow has been drawn yet, so the first arrow always passes the spacing
        // check.
        var lastX = Float.NaN
        var lastY = Float.NaN
        for (arrow in arrows) {
            transform(mapView, arrow.position, projection, p)
            // Distance is measured to the last arrow drawn, not the last one looked at; at density
            // 2 any arrow within 40 px of it is skipped.
            if (!lastX.isNaN() && hypot(p.x - lastX, p.y - lastY) < 2 * arrowSize) continue
            lastX = p.x
            lastY = p.y
            arrowPath.rewind()
            // The triangle points up the screen, so rotating the canvas by the bearing turns it
            // clockwise from north-up.
            arrowPath.moveTo(0f, -arrowSize)
            arrowPath.lineTo(arrowSize * 0.6f, arrowSize * 0.6f)
            arrowPath.lineTo(-arrowSize * 0.6f, arrowSize * 0.6f)
            arrowPath.close()
            // Save and restore keep this arrow's translate and rotate from carrying over to the
            // next one.
            canvas.save()
            canvas.translate(p.x, p.y)
            canvas.rotate(arrow.bearing)
            canvas.drawPath(arrowPath, arrowPaint)
            canvas.restore()
        }
    }
}

/*
 * Draws an optional list of geographic points as dots joined by straight segments in list order.
 * setPoints replaces the list, and a null or empty list draws nothing.
 */
package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapViewHolder
import sensors.GeoPoint3
import sensors.ScreenPoint
import theme.Colors
import theme.Dimens

class PolylineOverlay(ctx: Context) : MapOverlay() {

    private var points: List<GeoPoint3>? = null

    private val linePaint: Paint

    private val dotPaint = Paint().apply { color = ContextCompat.getColor(ctx, Colors.dotColor) }
    private val dotRadius = ctx.resources.getDimension(Dimens.dotRadius)

    private val lastPoint = ScreenPoint()
    private val currentPoint = ScreenPoint()

    init {
        linePaint = Paint().apply {
            isAntiAlias = true
            color = ContextCompat.getColor(ctx, Colors.lineColor)
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(Dimens.strokeWidth)
        }
    }

    override fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        points?.let { pts ->
            if (pts.isNotEmpty()) {
                // Each point is projected into the reused currentPoint and always gets a dot, so a
                // one-point list shows a single dot and no line.
                for ((idx, pt) in pts.withIndex()) {
                    mapView.toScreen(pt.latitude, pt.longitude, currentPoint, false)
                    canvas.drawCircle(currentPoint.x, currentPoint.y, dotRadius, dotPaint)
                    if (idx > 0) {
                        canvas.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y, linePaint)
                    }
                    // Copying the projected position after drawing keeps it as the start of the
                    // next segment, so n points give n-1 segments.
                    lastPoint.set(currentPoint)
                }
            }
        }
    }

    fun setPoints(pts: List<GeoPoint3>?) {
        points = pts
    }
}

package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import sensors.ScreenPoint
import sensors.BoundingBox
import sensors.GeoPoint

/**
 * The walk along a route shown in a map preview: in walk mode a dot at the walk's position with a
 * label (distance, speed, elevation) beside it.
 */
class RouteOverlay(ctx: Context) : MapOverlay() {

    /** Where the walk stands on the route and how the map follows it. */
    class RouteState(private val mapView: MapViewHolder, private val autoCenter: Boolean) {
        val position = GeoPoint()
        var label: String = ""
            private set
        var walkMode = false
            private set

        fun setLabel(text: String) {
            label = text
        }

        /** The map re-centres on the walk position at each step. */
        fun isAutoCenter() = autoCenter

        /** Whether the walk position lies in the part of the map on screen. */
        fun isInView(): Boolean = BoundingBox().also { mapView.fillBounds(it) }.contains(position)

        fun setWalkMode(on: Boolean) {
            walkMode = on
        }
    }

    var state: RouteState? = null

    private val density = ctx.resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12f * density
    }
    private val pt = ScreenPoint()

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val s = state ?: return
        if (!s.walkMode) return
        transform(mapView, s.position, projection, pt)
        canvas.drawCircle(pt.x, pt.y, 6f * density, dotPaint)
        var y = pt.y - 8f * density
        for (line in s.label.split('\n').reversed()) {
            canvas.drawText(line, pt.x + 8f * density, y, textPaint)
            y -= textPaint.textSize * 1.2f
        }
    }
}

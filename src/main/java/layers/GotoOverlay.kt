package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewHolder
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * The target of a goto: its icon and name, and a dashed line to it from the current location;
 * with [showDistance] the name is followed by the distance left.
 */
class GotoOverlay(
    ctx: Context,
    private val targetIcon: MapIconProvider.IconEntry,
    lineColor: Int,
    lineWidth: Float,
    private val showDistance: Boolean
) : MapOverlay() {

    private val icons = MapIconProvider(ctx)
    private val density = ctx.resources.displayMetrics.density
    private var target: GeoPoint? = null
    private var targetName: String? = null
    private var current: GeoPoint? = null
    private val dist = FloatArray(1)

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor
        style = Paint.Style.STROKE
        strokeWidth = lineWidth
        pathEffect = DashPathEffect(floatArrayOf(4 * lineWidth, 2 * lineWidth), 0f)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 13 * density; textAlign = Paint.Align.CENTER }
    private val a = ScreenPoint()
    private val b = ScreenPoint()

    fun setTarget(location: Location, name: String) {
        target = GeoPoint.fromLocation(location)
        targetName = name
    }

    fun getTarget(): GeoPoint? = target

    fun updateLocation(location: Location) {
        current = GeoPoint.fromLocation(location)
    }

    /** The label: the name, and the distance from the current location when shown. */
    fun label(): String? {
        val t = target ?: return null
        val name = targetName ?: ""
        val c = current
        if (!showDistance || c == null) return name
        Location.distanceBetween(c.latitude, c.longitude, t.latitude, t.longitude, dist)
        val d = dist[0].toDouble()
        val text = if (d >= 1000) "%.1f km".format(d / 1000) else "${d.toInt()} m"
        return if (name.isEmpty()) text else "$name ($text)"
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val t = target ?: return
        transform(mapView, t, projection, b)
        current?.let { c ->
            transform(mapView, c, projection, a)
            canvas.drawLine(a.x, a.y, b.x, b.y, linePaint)
        }
        icons.draw(canvas, targetIcon, b.x, b.y)
        label()?.let { canvas.drawText(it, b.x, b.y - 14 * density, textPaint) }
    }
}

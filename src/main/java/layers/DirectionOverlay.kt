package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import kotlin.math.cos
import kotlin.math.sin
import sensors.GeoPoint
import sensors.ScreenPoint

/** A line from [origin] in the direction [bearing] (degrees from north) out to the edge of the map. */
class DirectionOverlay(ctx: Context) : MapOverlay() {

    var origin: GeoPoint? = null
    var bearing = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0xe6, 0x51, 0x00)
        style = Paint.Style.STROKE
        strokeWidth = 3 * ctx.resources.displayMetrics.density
    }
    private val p = ScreenPoint()

    fun setDirection(origin: GeoPoint, bearing: Float) {
        this.origin = origin
        this.bearing = bearing
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val o = origin ?: return
        transform(mapView, o, projection, p)
        // on screen the bearing turns with the map; long enough to leave any view
        val rad = Math.toRadians((bearing - mapView.heading).toDouble())
        val len = (canvas.width + canvas.height).toFloat()
        canvas.drawLine(p.x, p.y, p.x + len * sin(rad).toFloat(), p.y - len * cos(rad).toFloat(), paint)
    }
}

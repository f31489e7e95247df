package app.waypoints

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.MotionEvent
import com.miberen.mapapp.MapViewHolder
import sensors.GeoPoint
import sensors.NetworkInfo2
import sensors.ScreenPoint

/**
 * The device's position: its accuracy as a translucent circle, a dot, and an arrow pointing to
 * its heading (the fix's bearing, else the azimuth of the network info) when one is known.
 */
class LocationOverlay(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density

    /** The last position set; null until a fix arrives. */
    var position: GeoPoint? = null

    private var location: Location? = null
    private var drawnX = Float.NaN
    private var drawnY = Float.NaN
    private var accuracy = 0f
    private var bearing: Float? = null
    private var networkInfo: NetworkInfo2? = null

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLUE; style = Paint.Style.FILL }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val accuracyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLUE; alpha = 40; style = Paint.Style.FILL }
    private val arrow = Path()
    private val p = ScreenPoint()
    private val edge = ScreenPoint()

    fun setColor(color: Int) {
        dotPaint.color = color
        accuracyPaint.color = color
        accuracyPaint.alpha = 40
    }

    fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    fun setLocation(loc: Location) {
        location = loc
        position = GeoPoint.fromLocation(loc)
        accuracy = if (loc.hasAccuracy()) loc.accuracy else 0f
        bearing = if (loc.hasBearing()) loc.bearing else null
    }

    fun setNetworkInfo(info: NetworkInfo2?) {
        networkInfo = info
    }

    private fun heading(): Float? = bearing ?: networkInfo?.azimuth

    /** Draws the position symbol in the middle of [canvas], [scale] times its size (an icon). */
    fun draw(canvas: Canvas, scale: Float) {
        drawSymbol(canvas, canvas.width / 2f, canvas.height / 2f, minOf(canvas.width, canvas.height) / 2f * scale, heading())
    }

    private fun drawSymbol(canvas: Canvas, x: Float, y: Float, size: Float, heading: Float?) {
        if (heading != null) {
            arrow.rewind()
            arrow.moveTo(0f, -size)
            arrow.lineTo(size * 0.6f, size * 0.6f)
            arrow.lineTo(0f, size * 0.25f)
            arrow.lineTo(-size * 0.6f, size * 0.6f)
            arrow.close()
            canvas.save()
            canvas.translate(x, y)
            canvas.rotate(heading)
            canvas.drawPath(arrow, dotPaint)
            canvas.drawPath(arrow, linePaint)
            canvas.restore()
        } else {
            canvas.drawCircle(x, y, size * 0.6f, dotPaint)
            canvas.drawCircle(x, y, size * 0.6f, linePaint)
        }
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val pos = position ?: return
        transform(mapView, pos, projection, p)
        drawnX = p.x
        drawnY = p.y
        if (accuracy > 0f) {
            // the accuracy radius in px: the screen distance to a point [accuracy] metres north
            val north = GeoPoint(pos.latitude + accuracy / 111_320.0, pos.longitude)
            transform(mapView, north, projection, edge)
            val r = Math.hypot((edge.x - p.x).toDouble(), (edge.y - p.y).toDouble()).toFloat()
            canvas.drawCircle(p.x, p.y, r, accuracyPaint)
        }
        // the heading is relative to north; the map may be turned by its own heading
        drawSymbol(canvas, p.x, p.y, 12 * density, heading()?.let { it - mapView.heading })
    }

    /** The last fix set; null until one arrives. */
    fun getLocation(): Location? = location

    /** True when [e] touches the position symbol where it was last drawn. */
    fun hitTest(e: MotionEvent): Boolean =
        position != null && !drawnX.isNaN() && Math.hypot((e.x - drawnX).toDouble(), (e.y - drawnY).toDouble()) <= 24 * density
}

package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.geo.UnitConverter
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import sensors.GeoPoint

/**
 * Draws a scale bar at the bottom left of the map: a bar of a round length (1, 2 or 5 times a
 * power of ten metres; feet or miles when the unit setting is imperial) at most a third of the
 * view wide, with its length written above it.
 */
class ScaleBarOverlay(ctx: Context) : MapOverlay() {

    private val density = ctx.resources.displayMetrics.density
    private val defaultOffset = 10 * density
    private var bottomOffset = defaultOffset
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12 * density
    }
    private val left = GeoPoint()
    private val right = GeoPoint()
    private val distance = FloatArray(1)

    /** Scales the label text (1 = normal size). */
    fun setScale(scale: Float) {
        textPaint.textSize = 12 * density * scale
    }

    fun getDefaultOffset(): Float = defaultOffset

    /** Moves the bar [offset] px above the bottom edge; `true` when that changed it. */
    fun setBottomOffset(offset: Float): Boolean {
        if (offset == bottomOffset) return false
        bottomOffset = offset
        return true
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val y = canvas.height - bottomOffset
        val sample = canvas.width / 3f
        if (sample <= 0f) return
        mapView.findGeoPoint(0f, y, left)
        mapView.findGeoPoint(sample, y, right)
        Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, distance)
        if (distance[0] <= 0f) return
        val unit = unitLength(distance[0].toDouble())
        val count = roundLength(distance[0] / unit)
        val meters = count * unit
        val length = (sample * meters / distance[0]).toFloat()
        val x0 = 10 * density
        canvas.drawLine(x0, y, x0 + length, y, linePaint)
        canvas.drawLine(x0, y - 4 * density, x0, y, linePaint)
        canvas.drawLine(x0 + length, y - 4 * density, x0 + length, y, linePaint)
        canvas.drawText(label(count, unit), x0 + 2 * density, y - 6 * density, textPaint)
    }

    /** Metres per unit of the bar: feet, or miles from one mile on, when the unit setting is imperial (2). */
    private fun unitLength(meters: Double): Double =
        if (UnitConverter.getUnitType() != 2) 1.0 else if (meters < MILE) FOOT else MILE

    /** "500 ft", "2 mi", or the metric label. */
    private fun label(count: Double, unit: Double): String = when (unit) {
        FOOT -> "${count.toBigDecimal().stripTrailingZeros().toPlainString()} ft"
        MILE -> "${count.toBigDecimal().stripTrailingZeros().toPlainString()} mi"
        else -> label(count)
    }

    companion object {
        private const val FOOT = 0.3048
        private const val MILE = 1609.344

        /** The largest of 1, 2, 5 times a power of ten not above [meters]. */
        fun roundLength(meters: Double): Double {
            val p = 10.0.pow(floor(log10(meters)))
            return when {
                meters >= 5 * p -> 5 * p
                meters >= 2 * p -> 2 * p
                else -> p
            }
        }

        /** "500 m", "2 km", "0.5 m". */
        fun label(meters: Double): String = when {
            meters >= 1000 -> "${(meters / 1000).toBigDecimal().stripTrailingZeros().toPlainString()} km"
            else -> "${meters.toBigDecimal().stripTrailingZeros().toPlainString()} m"
        }
    }
}

/** The same overlay under its other spelling. */
typealias ScalebarOverlay = ScaleBarOverlay

package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.waypoints.MapOverlay
import com.miberen.mapapp.MapViewHolder
import kotlin.math.hypot
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * Distance rings around [center] (the map centre when none is set): one ring per round distance
 * step (1, 2 or 5 times a power of ten metres; with [units] 2, feet and miles), the step chosen so
 * rings are at least [lineSpacing] px apart, each labelled [labelXOffset] px right of its top.
 */
class DistanceOverlay(
    ctx: Context,
    private val labelXOffset: Int,
    lineWidth: Float,
    private val lineSpacing: Float,
    textSize: Float,
    private val units: Int
) : MapOverlay() {

    var center: GeoPoint? = null

    /** Back to rings around the map centre. */
    fun reset() {
        center = null
    }

    private val density = ctx.resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(0xaa, 0xc6, 0x28, 0x28)
        style = Paint.Style.STROKE
        strokeWidth = lineWidth
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xc6, 0x28, 0x28); this.textSize = textSize }
    private val c = ScreenPoint()
    private val probe = GeoPoint()
    private val dist = FloatArray(1)

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val mid = center ?: mapView.getCenter()
        transform(mapView, mid, projection, c)
        // metres per px at the centre, measured over [lineSpacing] px
        val spacing = maxOf(lineSpacing, 8 * density)
        mapView.findGeoPoint(canvas.width / 2f + spacing, canvas.height / 2f, probe)
        val centre = mapView.getCenter()
        Location.distanceBetween(centre.latitude, centre.longitude, probe.latitude, probe.longitude, dist)
        if (dist[0] <= 0f) return
        val pxPerMeter = spacing / dist[0]
        val unit = if (units == 2) FOOT else 1.0
        // the round step after the one below the spacing: 1 -> 2, 2 -> 5, 5 -> 10
        val step = ScaleBarOverlay.roundLength(ScaleBarOverlay.roundLength(dist[0] / unit) * 2.5) * unit
        val maxR = hypot(canvas.width.toFloat(), canvas.height.toFloat())
        var meters = step
        while (meters * pxPerMeter <= maxR) {
            val r = (meters * pxPerMeter).toFloat()
            canvas.drawCircle(c.x, c.y, r, linePaint)
            canvas.drawText(label(meters), c.x + labelXOffset, c.y - r - 2 * density, textPaint)
            meters += step
        }
    }

    private fun label(meters: Double): String =
        if (units == 2) {
            val feet = meters / FOOT
            if (feet >= 5280) "%.2f mi".format(feet / 5280) else "${feet.toInt()} ft"
        } else ScaleBarOverlay.label(meters)

    private companion object {
        const val FOOT = 0.3048
    }
}

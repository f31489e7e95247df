package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.waypoints.MapOverlay
import java.text.NumberFormat
import java.util.Locale
import sensors.GeoPoint

/**
 * The map's scale as a ratio ("1 : 25,000") at the bottom right: ground metres per screen pixel
 * at the centre over the screen's physical pixel size. [paint] styles the text (a default if null).
 */
class ScaleOverlay(ctx: Context, paint: Paint?) : MapOverlay() {

    private val metrics = ctx.resources.displayMetrics
    private val textPaint = paint ?: Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12 * metrics.density
        textAlign = Paint.Align.RIGHT
    }
    private val a = GeoPoint()
    private val b = GeoPoint()
    private val dist = FloatArray(1)

    /** The scale denominator at the centre of a [width] x [height] view; 0 if not measurable. */
    fun scaleDenominator(mapView: MapViewHolder, width: Int, height: Int): Long {
        val cx = width / 2f
        val cy = height / 2f
        mapView.findGeoPoint(cx - 50, cy, a)
        mapView.findGeoPoint(cx + 50, cy, b)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, dist)
        val metersPerPx = dist[0] / 100.0
        val pxMeters = 0.0254 / metrics.xdpi.coerceAtLeast(1f)
        return Math.round(metersPerPx / pxMeters)
    }

    override fun onDraw(canvas: Canvas, mapView: MapViewHolder, which: DrawTarget, projection: Matrix?) {
        val denominator = scaleDenominator(mapView, canvas.width, canvas.height)
        if (denominator <= 0) return
        val text = "1 : " + NumberFormat.getIntegerInstance(Locale.getDefault()).format(denominator)
        canvas.drawText(text, canvas.width - 8 * metrics.density, canvas.height - 8 * metrics.density, textPaint)
    }
}

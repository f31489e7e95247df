/*
 * A horizontal tape compass. Each onDraw maps every direction's offset from the azimuth to a pixel
 * offset from the centre. Only the 120° around the heading are drawn, with ticks every 15°, and
 * longer labelled ticks every 45°. A target's course appears as a circle below the ticks, and a
 * centre line is drawn last over everything. All state comes from SensorView, and copyFrom copies
 * it from another FlatCompassDrawView.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A flat (tape) compass: a strip of directions scrolls under a fixed centre mark, which shows the
 * azimuth; a destination's course is marked on the strip.
 */
class FlatCompassDrawView(ctx: Context, attrs: AttributeSet?) : SensorView(ctx, attrs, false), IClonableView {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1E, 0x88, 0xE5) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        // 120° of the horizon fill the width.
        val pxPerDeg = width / 120f
        val cx = width / 2f
        // Ticks rise from a baseline at three quarters of the height, which leaves room below for
        // the target circle.
        val base = height * 0.75f
        textPaint.textSize = height / 4f
        linePaint.strokeWidth = height / 40f + 1f
        for (deg in 0 until 360 step 15) {
            // The offset is wrapped into -180..180: tick 0 with azimuth 350 gives -350 + 360 = 10,
            // so it is drawn 10° right of centre.
            var d = deg - azimuth
            while (d < -180f) d += 360f
            while (d >= 180f) d -= 360f
            // Ticks beyond half of the 120° window are off the strip and are skipped.
            if (d < -60f || d > 60f) continue
            val x = cx + d * pxPerDeg
            // Every 45° gets a longer tick and a label: deg 135 gives DIRECTIONS[3], "SE".
            val major = deg % 45 == 0
            canvas.drawLine(x, base, x, base - height * (if (major) 0.25f else 0.12f), linePaint)
            if (major) canvas.drawText(DIRECTIONS[deg / 45], x, base - height * 0.32f, textPaint)
        }
        if (hasActiveTarget) {
            var d = courseToDestination - azimuth
            while (d < -180f) d += 360f
            while (d >= 180f) d -= 360f
            // A course outside the window is pinned to the nearest edge: an offset of 100 is drawn
            // at 60, so the circle still shows which way to turn.
            val x = cx + d.coerceIn(-60f, 60f) * pxPerDeg
            canvas.drawCircle(x, base + height * 0.1f, height / 12f, targetPaint)
        }
        // The centre mark is twice as thick as the ticks and drawn last, so it stays on top.
        markPaint.strokeWidth = linePaint.strokeWidth * 2
        canvas.drawLine(cx, 0f, cx, height.toFloat(), markPaint)
    }

    override fun copyFrom(other: View) {
        if (other is FlatCompassDrawView) {
            azimuth = other.azimuth
            setCourseToDestination(other.courseToDestination)
            distanceValue = other.distanceValue
            setActiveTarget(other.hasActiveTarget)
            invalidate()
        }
    }

    private companion object {
        val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    }
}

/*
 * A round compass drawn from the azimuth, course and target state held by SensorView. onDraw sizes
 * the paints from the current radius and draws the dial circle. It then calls drawRose, which
 * subclasses may replace, then the course line when a target is active, and finally the heading
 * text on top. copyFrom copies that state from another CompassDrawView and redraws, so a second
 * view can show the same reading.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.geo.UnitConverter
import kotlin.math.min

/**
 * A round compass: the rose turns with the azimuth so that its north points north; the heading is
 * written in the middle and, with a destination, a line points along the course to it.
 */
open class CompassDrawView(ctx: Context, attrs: AttributeSet?) : SensorView(ctx, attrs, false), IClonableView {

    /**
     * These paints are protected so that subclasses' drawRose can use them. Stroke widths and text
     * sizes are reset on each onDraw from the radius, so only colour and style are fixed here.
     */
    protected val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.DKGRAY
    }
    protected val northPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.RED
        textAlign = Paint.Align.CENTER
    }
    protected val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0x1E, 0x88, 0xE5)
    }
    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    /**
     * The radius is 90% of half the smaller side; for example, a 200 x 300 view gives 90.
     */
    protected fun radius(): Float = min(width, height) / 2f * 0.9f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = radius()
        // The radius is zero before layout, and nothing is drawn then.
        if (r <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        dialPaint.strokeWidth = r / 20f
        targetPaint.strokeWidth = r / 12f
        textPaint.textSize = r / 2.5f
        northPaint.textSize = r / 3.5f
        canvas.drawCircle(cx, cy, r, dialPaint)
        drawRose(canvas, cx, cy, r)
        if (hasActiveTarget) {
            canvas.save()
            canvas.rotate(courseToDestination - azimuth, cx, cy)
            canvas.drawLine(cx, cy, cx, cy - r, targetPaint)
            canvas.restore()
        }
        // The baseline sits a third of the text size below centre, so the digits look vertically
        // centred.
        canvas.drawText(UnitConverter.formatDegrees(azimuth) + "°", cx, cy + textPaint.textSize / 3f, textPaint)
    }

    /** The ticks every 30° and the north mark, turned against the azimuth. */
    protected open fun drawRose(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // The save/restore pair keeps these rotations from reaching the course line and text drawn
        // after the rose.
        canvas.save()
        canvas.rotate(-azimuth, cx, cy)
        // Each pass draws one tick at the top and turns 30°, making twelve ticks. The full 360°
        // brings the canvas back, so N is drawn at the rotated top.
        for (deg in 0 until 360 step 30) {
            canvas.drawLine(cx, cy - r, cx, cy - r * 0.85f, dialPaint)
            canvas.rotate(30f, cx, cy)
        }
        canvas.drawText("N", cx, cy - r * 0.55f, northPaint)
        canvas.restore()
    }

    /**
     * Views of any other type are ignored.
     */
    override fun copyFrom(other: View) {
        if (other is CompassDrawView) {
            azimuth = other.azimuth
            setCourseToDestination(other.courseToDestination)
            distanceValue = other.distanceValue
            setActiveTarget(other.hasActiveTarget)
            invalidate()
        }
    }
}

package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.min

/**
 * A speedometer: an arc over 240° whose filled part shows the speed against a scale that grows in
 * steps of 50 (in the display unit), the number and its unit in the middle.
 */
class SpeedView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), IClonableView {

    private var speed = 0.0
    private var unitLabel = ""
    private val arc = RectF()

    private val scalePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
    }
    private val speedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0x1E, 0x88, 0xE5)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    /** The speed in the display unit (see UnitConverter.convertSpeed). */
    fun setSpeed(speed: Double) {
        this.speed = speed
    }

    fun setUnitLabel(label: String) {
        unitLabel = label
    }

    /** The end of the scale: the next multiple of 50 above the speed. */
    fun scaleMax(): Double = maxOf(50.0, ceil((speed + 0.001) / 50.0) * 50.0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = min(width, height) / 2f * 0.85f
        if (r <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        scalePaint.strokeWidth = r / 8f
        speedPaint.strokeWidth = r / 8f
        arc.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawArc(arc, 150f, 240f, false, scalePaint)
        val sweep = (240.0 * (speed / scaleMax()).coerceIn(0.0, 1.0)).toFloat()
        canvas.drawArc(arc, 150f, sweep, false, speedPaint)
        textPaint.textSize = r / 2f
        canvas.drawText(String.format("%.0f", speed), cx, cy + textPaint.textSize / 3f, textPaint)
        textPaint.textSize = r / 4f
        canvas.drawText(unitLabel, cx, cy + r * 0.6f, textPaint)
    }

    override fun copyFrom(other: View) {
        if (other is SpeedView) {
            speed = other.speed
            unitLabel = other.unitLabel
            invalidate()
        }
    }
}

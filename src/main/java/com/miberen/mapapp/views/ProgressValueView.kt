/*
 * A circular progress ring. setCurrentProgress stores a percentage, and onDraw draws a full ring
 * in the remain colour. It then draws the done arc clockwise from the top over it, with the number
 * in the middle. copyFrom copies the progress and remain colour from another ProgressValueView.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * The value of a [CCirculaProgressView]: a ring whose done part (from the top, clockwise) shows
 * the current progress in percent against the rest in the remain colour, the number in the middle.
 */
class ProgressValueView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), IClonableView {

    /**
     * The percentage is kept as given; only the arc clamps it, and the text shows the raw value.
     */
    private var progress = 0.0
    private val arc = RectF()

    private val remainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.LTGRAY
    }
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0x1E, 0x88, 0xE5)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }

    fun setColorRemain(color: Int) {
        remainPaint.color = color
    }

    /** The progress in percent (0-100). */
    fun setCurrentProgress(percent: Double) {
        // This does not call invalidate; the new value shows on the next draw.
        progress = percent
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val r = min(width, height) / 2f * 0.85f
        if (r <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        remainPaint.strokeWidth = r / 6f
        donePaint.strokeWidth = r / 6f
        arc.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawArc(arc, 0f, 360f, false, remainPaint)
        // The arc starts at -90°, the top. 25% sweeps 90° to the right; values above 100 fill the
        // ring, and negative values draw no done arc.
        canvas.drawArc(arc, -90f, (360.0 * (progress / 100.0).coerceIn(0.0, 1.0)).toFloat(), false, donePaint)
        textPaint.textSize = r / 2f
        // "%.0f" rounds to a whole number using the default locale.
        canvas.drawText(String.format("%.0f", progress), cx, cy + textPaint.textSize / 3f, textPaint)
    }

    /**
     * Only the progress and remain colour are copied; the done colour stays as it is.
     */
    override fun copyFrom(other: View) {
        if (other is ProgressValueView) {
            progress = other.progress
            remainPaint.color = other.remainPaint.color
            invalidate()
        }
    }
}

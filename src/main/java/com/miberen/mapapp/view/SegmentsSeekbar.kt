/*
 * A two-thumb range selector that draws itself and handles its own touches. The thumbs and track
 * are placed by xOf, and valueAt maps a touch x back to the nearest integer value in
 * minValue..maxValue. ACTION_DOWN picks the nearer thumb and records it in draggingLow. Every down
 * and move then goes through moveTo, which keeps valueLow at or below valueHigh, updates the
 * indicator view, and notifies the listener and redraws only when the value changed. Up or cancel
 * clears draggingLow and returns the indicator to its hint.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A seek bar with two thumbs selecting the range valueLow..valueHigh out of minValue..maxValue,
 * one segment per integer value.
 */
class SegmentsSeekbar(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * These callbacks fire only from touch handling in moveTo; assigning valueLow or valueHigh
     * directly notifies nobody.
     */
    interface SeekbarChangeListener {
        fun onValueLowChanged(valueLow: Int)
        fun onValueHighChanged(valueHigh: Int)
    }

    var minValue = 0
    var maxValue = 20
    var valueLow = 0
    var valueHigh = 20

    private var listener: SeekbarChangeListener? = null
    private var indicatorView: SegmentsSeekbarTouchIndicatorView? = null
    /**
     * This is null while no drag is in progress, and moveTo ignores moves then; true or false
     * names the thumb chosen at ACTION_DOWN.
     */
    private var draggingLow: Boolean? = null
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4 * density }

    fun setIndicatorView(view: SegmentsSeekbarTouchIndicatorView?) {
        indicatorView = view
    }

    fun setSeekbarChangeListener(l: SeekbarChangeListener?) {
        listener = l
    }

    /**
     * The thumb radius is also the horizontal inset at both ends, so thumbs at minValue and
     * maxValue stay inside the view.
     */
    private val radius get() = 10 * density

    /**
     * For example, with width 220 px at density 1, radius is 10 and the track is 200; with range
     * 0..20, value 5 maps to 10 + 200 * 5 / 20 = 60. Span is at least 1, so minValue == maxValue
     * does not divide by zero.
     */
    private fun xOf(value: Int): Float {
        val span = (maxValue - minValue).coerceAtLeast(1)
        return radius + (width - 2 * radius) * (value - minValue) / span
    }

    /**
     * This is the inverse of xOf, rounded to the nearest segment: x 63 gives (53 / 200 * 20) =
     * 5.3, so 5. Touches beyond either end are clamped to the range.
     */
    private fun valueAt(x: Float): Int {
        val span = (maxValue - minValue).coerceAtLeast(1)
        val v = minValue + ((x - radius) / (width - 2 * radius).coerceAtLeast(1f) * span).roundToInt()
        return v.coerceIn(minValue, maxValue)
    }

    /**
     * The height defaults to three thumb radii, so there is room for a thumb with margin.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((3 * radius).toInt(), heightMeasureSpec))
    }

    /**
     * The grey track and one dot per integer value are drawn first, then the selected span and
     * both thumbs over them.
     */
    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        paint.color = Color.LTGRAY
        canvas.drawLine(xOf(minValue), y, xOf(maxValue), y, paint)
        for (v in minValue..maxValue) canvas.drawCircle(xOf(v), y, density * 2, paint)
        paint.color = Color.rgb(0x1e, 0x88, 0xe5)
        canvas.drawLine(xOf(valueLow), y, xOf(valueHigh), y, paint)
        canvas.drawCircle(xOf(valueLow), y, radius, paint)
        canvas.drawCircle(xOf(valueHigh), y, radius, paint)
    }

    /**
     * Every event is consumed while the view is enabled, so the whole gesture keeps coming here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val v = valueAt(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb is dragged; on a tie the one on the side of the touch.
                val dLow = abs(event.x - xOf(valueLow))
                val dHigh = abs(event.x - xOf(valueHigh))
                // A tie happens when both thumbs sit on the same value. A touch left of them takes
                // the low thumb; a touch at or right of them takes the high one.
                draggingLow = dLow < dHigh || (dLow == dHigh && v < valueLow)
                // This stops a scrolling parent from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The down event itself moves the chosen thumb, so a tap makes it jump to the
                // touched segment.
                moveTo(v)
            }
            MotionEvent.ACTION_MOVE -> moveTo(v)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                draggingLow = null
                indicatorView?.showValue(null)
            }
        }
        return true
    }

    private fun moveTo(v: Int) {
        when (draggingLow) {
            true -> {
                // The low thumb may meet the high thumb but never pass it.
                val nv = v.coerceAtMost(valueHigh)
                indicatorView?.showValue(nv)
                if (nv != valueLow) { valueLow = nv; listener?.onValueLowChanged(nv); invalidate() }
            }
            false -> {
                val nv = v.coerceAtLeast(valueLow)
                indicatorView?.showValue(nv)
                if (nv != valueHigh) { valueHigh = nv; listener?.onValueHighChanged(nv); invalidate() }
            }
            null -> {}
        }
    }
}

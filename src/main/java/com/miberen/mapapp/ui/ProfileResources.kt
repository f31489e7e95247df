package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

/**
 * Sizes and paints of a profile chart, in dp scaled to the display: margins around the plot
 * (room for the axis labels), ticks, label gaps, the grid, axis, label and empty-text paints.
 */
class ProfileResources(ctx: Context, @Suppress("UNUSED_PARAMETER") attrs: AttributeSet?) {

    private val dm = ctx.resources.displayMetrics
    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, dm)

    private val left = dp(48f)
    private val right = dp(12f)
    private val top = dp(12f)
    private val bottom = dp(28f)
    private val inset = dp(8f)
    private val tick = dp(4f)
    private val gap = dp(2f)
    private val spacing = dp(2f)
    private val pointRadius = dp(4f)

    private val axis = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
    }
    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        style = Paint.Style.STROKE
        strokeWidth = dp(1f)
        pathEffect = DashPathEffect(floatArrayOf(dp(4f), dp(4f)), 0f)
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = dp(11f)
    }
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = dp(14f)
        textAlign = Paint.Align.CENTER
    }

    fun leftMargin() = left
    fun rightMargin() = right
    fun topMargin() = top
    fun bottomMargin() = bottom
    fun labelInset() = inset
    fun tickLength() = tick
    fun labelGap() = gap
    fun labelSpacing() = spacing
    fun pointRadius() = pointRadius
    fun showYLabels() = true
    fun backgroundColor() = Color.TRANSPARENT
    fun axisPaint() = axis
    fun labelPaint() = label
    fun emptyPaint() = empty

    fun drawGridLine(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float) {
        canvas.drawLine(x0, y0, x1, y1, grid)
    }
}

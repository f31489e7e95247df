package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

/**
 * The frame of a chart along a track's distance: the x and y axes, a label over the whole view
 * (e.g. the unit, or why there is nothing to plot) and extra x positions (distances in metres,
 * such as segment starts) kept for the chart drawn on it.
 */
class AxisView(context: Context, attrs: AttributeSet?) : BaseChartView(context, attrs) {

    /** Distances at which the x axis gets an extra mark. */
    val xAxisExtraLabels = ArrayList<Float>()

    private var viewLabel: String? = null
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = resources.displayMetrics.density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.density
    }

    fun setViewLabel(label: String?) {
        viewLabel = label
        setSthChanged(true)
    }

    fun setViewLabelTextSize(size: Float) {
        labelPaint.textSize = size
        setSthChanged(true)
    }

    override fun getBgColor(): Int = Color.WHITE

    override fun drawChart(canvas: Canvas) {
        val margin = 4f * resources.displayMetrics.density
        val bottom = height - margin
        canvas.drawLine(margin, margin, margin, bottom, axisPaint)
        canvas.drawLine(margin, bottom, width - margin, bottom, axisPaint)
        viewLabel?.let { canvas.drawText(it, width / 2f, height / 2f + labelPaint.textSize / 3, labelPaint) }
    }
}

package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The legend of an item drawn on the map: a sample of its line in [lineColor] and [lineWidth]
 * (pixels), across the view's width at half its height.
 */
class MapLegendView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    enum class Type { LINE }

    var type = Type.LINE

    var lineColor: Int = Color.BLUE

    var lineWidth: Float = 4 * ctx.resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // wrap_content: room for the line and a margin of its width above and below
        val wanted = (3 * lineWidth).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = lineColor
        paint.strokeWidth = lineWidth
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        when (type) {
            Type.LINE -> canvas.drawLine(paddingLeft + lineWidth, y, width - paddingRight - lineWidth, y, paint)
        }
    }
}

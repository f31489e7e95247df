package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * A bubble of text pointing at a map position: the text laid out in lines at most [maxWidth] px
 * wide, in a filled shape with [padding] around it; with [VAlign.BOTTOM] the bubble stands above
 * the point (its arrow down to it), with [VAlign.TOP] below it.
 */
class LabelBubble(
    ctx: Context,
    typeface: Typeface?,
    private var maxWidth: Float,
    textColor: Int,
    fillColor: Int,
    private val alignment: Layout.Alignment,
    private val hAlign: HAlign,
    private var anchor: VAlign
) {
    private val density = ctx.resources.displayMetrics.density
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = 14 * density
        if (typeface != null) this.typeface = typeface
    }
    private val fillPaint = Paint().apply { color = fillColor; style = Paint.Style.FILL }
    private var strokePaint: Paint? = null
    private var shape = LabelDrawing.Shape.RoundedRect
    private var padding = 4 * density
    private var radius = 4 * density
    private var arrowSize = 0f
    private var text: String = ""
    private var layout: StaticLayout? = null
    private val rect = RectF()

    fun setShape(shape: LabelDrawing.Shape) {
        this.shape = shape
    }

    fun setStrokePaint(paint: Paint?) {
        strokePaint = paint
    }

    fun setPadding(padding: Float) {
        this.padding = padding
    }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setArrowSize(size: Float) {
        arrowSize = size
    }

    fun setAntiAlias(aa: Boolean) {
        textPaint.isAntiAlias = aa
        fillPaint.isAntiAlias = aa
    }

    fun setText(text: String) {
        this.text = text
        layout = null
    }

    fun setMaxWidth(width: Float) {
        maxWidth = width
        layout = null
    }

    fun setAnchor(anchor: VAlign) {
        this.anchor = anchor
    }

    private fun layout(): StaticLayout = layout ?: run {
        val widest = text.split('\n').maxOfOrNull { textPaint.measureText(it) } ?: 0f
        val width = minOf(maxWidth, widest).coerceAtLeast(1f).toInt() + 1
        StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width).setAlignment(alignment).build().also { layout = it }
    }

    /** The bubble's box (without its arrow) when drawn pointing at [x]/[y]. */
    fun bounds(x: Float, y: Float, out: RectF): RectF {
        val l = layout()
        val w = l.width + 2 * padding
        val h = l.height + 2 * padding
        val left = when (hAlign) {
            HAlign.LEFT -> x
            HAlign.CENTER -> x - w / 2
            HAlign.RIGHT -> x - w
        }
        val top = when (anchor) {
            VAlign.BOTTOM -> y - arrowSize - h
            VAlign.TOP -> y + arrowSize
            VAlign.CENTER -> y - h / 2
        }
        out.set(left, top, left + w, top + h)
        return out
    }

    fun drawBubble(canvas: Canvas, x: Float, y: Float) {
        if (text.isEmpty()) return
        bounds(x, y, rect)
        LabelDrawing.drawShape(canvas, shape, rect, radius, arrowSize, anchor, x, fillPaint, strokePaint)
        canvas.save()
        canvas.translate(rect.left + padding, rect.top + padding)
        layout().draw(canvas)
        canvas.restore()
    }
}

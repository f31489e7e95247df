package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * A label drawn on the map: a filled shape (circle or rounded rectangle, optionally outlined)
 * around content that subclasses draw. [getBoundsRect] holds the content's bounds, padding
 * included, relative to the content's own origin; the label is placed against its anchor by
 * [hAlign]/[vAlign] (LEFT/TOP: the anchor is at its left/top edge).
 */
abstract class MarkerLabel(ctx: Context,
                           bgColor: Int,
                           private val hAlign: HAlign,
                           private val vAlign: VAlign,
                           private val paddingPx: Float) {

    private val boundsRect = Rect()
    private var halfWidth = 0
    private var halfHeight = 0
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = bgColor
    }
    private var borderPaint: Paint? = null
    private var shape = LabelDrawing.Shape.RoundedRect
    private var radius = 4f * ctx.resources.displayMetrics.density
    private val shapeRect = RectF()

    /** The content's bounds with padding, relative to its origin. */
    val bounds: Rect
        get() = boundsRect

    fun getBoundsRect(): Rect = boundsRect

    fun getPadding(): Int = paddingPx.toInt()

    fun setHalfWidth(w: Int) {
        halfWidth = w
    }

    fun setHalfHeight(h: Int) {
        halfHeight = h
    }

    fun setBorderPaint(paint: Paint?) {
        borderPaint = paint
    }

    fun setShape(shape: LabelDrawing.Shape) {
        this.shape = shape
    }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    abstract fun drawContent(canvas: Canvas)

    abstract fun hasContent(): Boolean

    /** Measures [v] into [getBoundsRect] and the half sizes. */
    abstract fun updateBounds(v: String)

    abstract fun getText(): String?

    /** Draws the shape and the content with the anchor at x/y; nothing without content. */
    fun draw(canvas: Canvas, x: Float, y: Float) {
        if (!hasContent()) return
        val w = halfWidth * 2f
        val h = halfHeight * 2f
        val left = when (hAlign) {
            HAlign.LEFT -> x
            HAlign.CENTER -> x - halfWidth
            HAlign.RIGHT -> x - w
        }
        val top = when (vAlign) {
            VAlign.TOP -> y
            VAlign.CENTER -> y - halfHeight
            VAlign.BOTTOM -> y - h
        }
        shapeRect.set(left, top, left + w, top + h)
        LabelDrawing.drawShape(canvas, shape, shapeRect, radius, 0f, VAlign.CENTER, 0f, fillPaint, borderPaint)
        canvas.save()
        canvas.translate(left - boundsRect.left, top - boundsRect.top)
        drawContent(canvas)
        canvas.restore()
    }
}

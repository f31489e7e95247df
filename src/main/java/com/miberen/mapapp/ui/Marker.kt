package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue

/** A point on a profile chart (distance, elevation) with a text label beside it. */
class Marker(ctx: Context, private var distance: Float, private var elevation: Float) {

    private var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, ctx.resources.displayMetrics)
    private val label = Label(ctx)
    private var visible = true

    /** The paint of a chart's position line, null for the plain marker. */
    var paint: Paint? = null
        private set

    /** A position marker drawn with [paint], its dot [radius] px. */
    constructor(ctx: Context, paint: Paint, radius: Float) : this(ctx, 0f, 0f) {
        this.paint = paint
        this.radius = radius
    }

    fun update(distance: Float, elevation: Float, text: String) {
        this.distance = distance
        this.elevation = elevation
        label.text = text
    }

    fun distance() = distance
    fun elevation() = elevation
    fun radius() = radius
    fun label() = label
    fun isVisible() = visible

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /** The label's text, placed beside the point as aligned (LEFT: left of it, TOP: above it). */
    inner class Label(ctx: Context) {
        var text = ""
        private var hAlign = HAlign.CENTER
        private var vAlign = VAlign.TOP
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, ctx.resources.displayMetrics)
        }

        fun setAlign(h: HAlign, v: VAlign) {
            hAlign = h
            vAlign = v
        }

        fun draw(canvas: Canvas, x: Float, y: Float) {
            if (text.isEmpty()) return
            paint.textAlign = when (hAlign) {
                HAlign.LEFT -> Paint.Align.RIGHT
                HAlign.CENTER -> Paint.Align.CENTER
                HAlign.RIGHT -> Paint.Align.LEFT
            }
            val ty = when (vAlign) {
                VAlign.TOP -> y - radius
                VAlign.CENTER -> y + paint.textSize / 3
                VAlign.BOTTOM -> y + radius + paint.textSize
            }
            canvas.drawText(text, x, ty, paint)
        }
    }
}

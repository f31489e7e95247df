/*
 * Draws text labels centred on a point in bold, with an outline. A stroke paint copied from the
 * fill paint is drawn first, and the fill is drawn over it, so a ring of stroke colour shows
 * around each glyph. Setting the text colour picks a contrasting outline colour. Setting the size
 * widens the outline for large text. Labels can be transliterated first when a script is set.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import app.geo.ColorHelper
import app.geo.EventLogger
import theme.Dimens

/**
 * Paints text labels with an outline.
 */
class TextPainter(ctx: Context) {
    private val fillPaint: Paint
    private val strokePaint: Paint
    private val outlineWidth: Float
    private var labelScript = -1

    /**
     * A value of -1 means no transliteration; any other value is passed through to
     * EventLogger.transliterate.
     */
    private fun transliterate(text: String) = if(labelScript != -1) {
        EventLogger.transliterate(text, labelScript, true)
    } else {
        text
    }

    fun drawLabel(canvas: Canvas, text: String, x: Float, y: Float) {
        val trText = transliterate(text)
        canvas.drawText(trText, x, y, strokePaint)
        canvas.drawText(trText, x, y, fillPaint)
    }

    /**
     * Measures txt as given, with fillPaint and without transliteration. It fills the caller's
     * Rect and returns that same Rect.
     */
    fun getTextBounds(txt: String, bounds: Rect): Rect {
        fillPaint.getTextBounds(txt, 0, txt.length, bounds)
        return bounds
    }

    val textSize: Float
        get() = fillPaint.textSize

    fun setLabelScript(labelScript: Int) {
        this.labelScript = labelScript
    }

    fun setStrokeColor(color: Int) {
        strokePaint.color = color
    }

    fun setStrokeWidth(width: Float) {
        strokePaint.strokeWidth = width
    }

    fun setTextColor(color: Int) {
        fillPaint.color = color
        // This replaces any stroke colour set earlier, so call setStrokeColor afterwards to keep a
        // custom outline.
        setStrokeColor(ColorHelper.contrastColor(color))
    }

    fun setTextSize(txtSize: Float) {
        fillPaint.textSize = txtSize
        strokePaint.textSize = txtSize
        // The outline is never thinner than the dimension resource. For example, with a 40px size
        // and a 2px outline, it becomes max(2, 4) = 4.
        setStrokeWidth(Math.max(outlineWidth, txtSize / 10f))
    }

    init {
        outlineWidth = ctx.resources.getDimension(Dimens.label_outline_width)
        fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.textSize = ctx.resources.getDimension(Dimens.label_text_size)
        fillPaint.typeface = Typeface.DEFAULT_BOLD
        fillPaint.textAlign = Paint.Align.CENTER
        fillPaint.style = Paint.Style.FILL
        fillPaint.strokeWidth = 0f
        fillPaint.color = Color.BLACK
        // The copy takes size, typeface and alignment at this point, so later changes must reach
        // both paints, as setTextSize does.
        strokePaint = Paint(fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = outlineWidth
        strokePaint.color = Color.WHITE


    }
}

package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import theme.Dimens

/**
 * The default implementation of a text shape.
 * 
 * @param ctx the [Context].
 * @param text the optional text.
 * @param textSize the text size in px, defaults to ctx.resources.getDimension(Dimens.defaultTextSize).
 * @param textColor text color packed int, defaults to -16777216.
 * @param bgColor background color packed int, defaults to -1.
 * @param hAlign relative horizontal pos in shape. Defaults to [HAlign.CENTER].
 * @param vAlign relative vertical pos in shape. Defaults to [VAlign.CENTER].
 * @param padding shape padding in px. Defaults to ctx.resources.getDimension(Dimens.defaultPadding)
 */
class TextShape(ctx: Context,
                text: String? = null,
                textSize: Float = ctx.resources.getDimension(Dimens.defaultTextSize),
                textColor: Int = Color.BLACK,
                bgColor: Int = Color.WHITE,
                hAlign: HAlign = HAlign.CENTER,
                vAlign: VAlign = VAlign.CENTER,
                padding: Float = ctx.resources.getDimension(Dimens.defaultPadding)) : MarkerLabel(ctx, bgColor, hAlign, vAlign, padding) {

    private var text: String? = null

    /**
     * Use this paint to set font attributes.
     */
    val paint: TextPaint = TextPaint().apply {
        color = textColor
        isAntiAlias = true
        this.textSize = textSize
        textAlign = Paint.Align.LEFT
    }

    private val textBounds = Rect()

    init {
        // The constructor parameter shadows the field, which is still null here, so setText always
        // measures a given initial text.
        text?.let { setText(it) }
    }

    /**
     * Set the text shown in this marker.
     */
    fun setText(v: String?) {
        // Setting the same non-null text again skips remeasuring.
        if (text != null && text.equals(v)) {
            return
        }

        // A null text clears what is drawn but keeps the previous bounds.
        if (v != null) {
            updateBounds(v)
        }
        text = v
    }

    fun setTextSize(textSize: Float) {
        // Bounds are not recalculated here. They follow the new size only after setText is given a
        // different text.
        paint.textSize = textSize
    }

    override fun drawContent(canvas: Canvas) {
        text?.let {
            // getTextBounds measures from the same origin (left edge, baseline), so drawing at 0,0
            // lines the text up with textBounds.
            canvas.drawText(it, 0f, 0f, paint)
        }
    }

    override fun hasContent(): Boolean {
        val name = text ?: return false
        if (name.isBlank()) return false

        return true
    }

    override fun updateBounds(v: String) {
        // Example: text bounds 40x12 with padding 4 grow to 48x20, giving half sizes 24 and 10.
        paint.getTextBounds(v, 0, v.length, textBounds)
        getBoundsRect().apply {
            set(textBounds)
            inset(-getPadding(), -getPadding())
            setHalfWidth(width() / 2)
            setHalfHeight(height() / 2)
        }
    }

    override fun getText(): String? = text

}

package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import app.geo.MeasureValue

/** Writes a distance (number and unit) at the bottom centre of a view. */
class DistanceRenderer(private val context: Context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
    }
    private var textSize = 0f

    /** Takes android:textSize and android:textColor from the view's attributes when given. */
    fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor))
        textSize = a.getDimension(0, 0f)
        paint.color = a.getColor(1, paint.color)
        a.recycle()
    }

    /** Without a text size from the attributes the text is a fifth of the view's height. */
    fun drawDistance(canvas: Canvas, distance: MeasureValue, width: Int, height: Int) {
        paint.textSize = if (textSize > 0f) textSize else height / 5f
        canvas.drawText(distance.formatWithValue(context), width / 2f, height - paint.descent(), paint)
    }
}

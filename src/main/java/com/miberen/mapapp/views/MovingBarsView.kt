/*
 * Keeps the last 24 integers in values, newest at index 0 and drawn rightmost, as bottom-aligned
 * bars. Bar heights are scaled against maxValue, the largest value ever added, which never
 * decreases. getCurrentMax looks only at the 24 values kept.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import theme.Dimens
import java.util.Collections
import kotlin.math.max

class MovingBarsView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var barWidth: Float = 0f
    private var maxValue: Int = 0
    private val capacity: Int = 24

    internal val values: ArrayList<Int> = ArrayList(capacity)

    private var barSpacing = resources.getDimension(Dimens.smallGap)
    private var barMinHeight = resources.getDimension(Dimens.smallGap)

    private val barPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.BLUE
    }

    init {
        for (i in 0 until capacity) {
            values.add(i, 0)
        }
    }

    fun addValue(value: Int) {
        maxValue = max(maxValue, value)

        // Rotating right by one moves the oldest element to index 0, where it is overwritten, so
        // the size stays at capacity.
        Collections.rotate(values, 1)
        values[0] = value
    }

    fun getCurrentMax(): Int {
        var max = 0
        for (i in values) {
            max = max(i, max)
        }
        return max
    }

    override fun onDraw(canvas: Canvas) {
        var maxV = maxValue
        var verticalFactor = viewHeight
        // While no positive value has been added, the factor stays unscaled. Values of zero or
        // less always draw a bar of barMinHeight.
        if (maxV > 0) verticalFactor /= maxV.toFloat()

        var x = viewWidth - barSpacing
        for (v in values) {
            // x is moved left before each bar, so the newest bar ends at viewWidth minus two
            // spacings.
            x -= barWidth + barSpacing

            val y = if (v > 0) viewHeight - v * verticalFactor else viewHeight - barMinHeight
            canvas.drawRect(x, y, x + barWidth, viewHeight, barPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        // For example, width 250 and spacing 2 give (250 - 48) / 24, which is about 8.4 px per
        // bar.
        barWidth = (viewWidth - values.size * barSpacing) / capacity
    }
}

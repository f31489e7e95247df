package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

/**
 * A compass with a fixed dial (north at the top) and a needle that turns with the azimuth, so
 * the needle's red tip points north.
 */
class Compass2DrawView(ctx: Context, attrs: AttributeSet?) : CompassDrawView(ctx, attrs) {

    private val needle = Path()

    override fun drawRose(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        for (deg in 0 until 360 step 30) {
            canvas.drawLine(cx, cy - r, cx, cy - r * 0.85f, dialPaint)
            canvas.rotate(30f, cx, cy)
        }
        canvas.save()
        canvas.rotate(-azimuth, cx, cy)
        needle.reset()
        needle.moveTo(cx, cy - r * 0.8f)
        needle.lineTo(cx - r * 0.1f, cy - r * 0.5f)
        needle.lineTo(cx + r * 0.1f, cy - r * 0.5f)
        needle.close()
        canvas.drawPath(needle, northPaint)
        canvas.restore()
    }
}

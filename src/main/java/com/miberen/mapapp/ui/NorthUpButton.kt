package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The compass button of the map: a needle that points north on the rotated map. A tap toggles
 * between north-up and the rotating (track-up) map.
 */
class NorthUpButton(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var heading = 0f
    private var northUpMode = true
    private val northPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val southPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val needle = Path()

    init {
        isClickable = true
    }

    /**
     * The map heading in degrees; the needle is drawn turned back by it, so it keeps pointing
     * north.
     */
    fun setHeading(heading: Float) {
        this.heading = heading
    }

    fun setNorthUpMode(northUp: Boolean) {
        northUpMode = northUp
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = Math.min(cx, cy)
        if (r <= 0f) return
        // The ring is dimmed while the map rotates with the track.
        ringPaint.alpha = if (northUpMode) 255 else 160
        canvas.drawCircle(cx, cy, r, ringPaint)
        canvas.save()
        canvas.rotate(-heading, cx, cy)
        val w = r * 0.3f
        needle.reset()
        needle.moveTo(cx, cy - r * 0.8f)
        needle.lineTo(cx + w, cy)
        needle.lineTo(cx - w, cy)
        needle.close()
        canvas.drawPath(needle, northPaint)
        needle.reset()
        needle.moveTo(cx, cy + r * 0.8f)
        needle.lineTo(cx + w, cy)
        needle.lineTo(cx - w, cy)
        needle.close()
        canvas.drawPath(needle, southPaint)
        canvas.restore()
    }
}

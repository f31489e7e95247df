package com.miberen.mapapp.ui

import android.graphics.DashPathEffect
import android.graphics.Path

object ArrowShapes {

    /** An arrow pointing up, centred on (0, 0) and size long, with a notch at its tail. */
    fun createArrowPath(size: Float): Path {
        val h = size / 2f
        return Path().apply {
            moveTo(0f, -h)
            lineTo(h * 0.7f, h)
            lineTo(0f, h * 0.55f)
            lineTo(-h * 0.7f, h)
            close()
        }
    }

    /** Dashes and gaps of [dashLength] px each, for dashed lines. */
    fun dashEffect(dashLength: Float): DashPathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
}

package app.geo

import android.graphics.Color

/** Colour helpers for drawing text over other colours. */
object ColorHelper {

    /** Black for a light [color], white for a dark one (by its perceived brightness). */
    @JvmStatic
    fun contrastColor(color: Int): Int {
        val brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return if (brightness >= 128) Color.BLACK else Color.WHITE
    }
}

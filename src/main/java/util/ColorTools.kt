package util

import android.graphics.Color

object ColorTools {

    /** A darker shade of [color] (each RGB channel at 70 %), alpha kept. */
    fun shade(color: Int): Int = Color.argb(
        Color.alpha(color),
        (Color.red(color) * 0.7f).toInt(),
        (Color.green(color) * 0.7f).toInt(),
        (Color.blue(color) * 0.7f).toInt()
    )
}

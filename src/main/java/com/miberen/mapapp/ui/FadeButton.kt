/*
 * Declares an AppCompat button that reads a duration integer from resources as a Long.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import theme.Durations

class FadeButton(ctx: Context, attr: AttributeSet?) : AppCompatButton(ctx, attr) {
    private val duration = resources.getInteger(Durations.duration).toLong()
}

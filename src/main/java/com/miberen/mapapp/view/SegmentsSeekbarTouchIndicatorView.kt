package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * Shows the value of the thumb a [SegmentsSeekbar] is being dragged by, or a hint text.
 */
class SegmentsSeekbarTouchIndicatorView(ctx: Context, attrs: AttributeSet?) : TextView(ctx, attrs) {

    private var hintText: CharSequence? = null

    /** The text shown while no thumb is dragged; null shows nothing. */
    fun setHintText(text: CharSequence?) {
        hintText = text
        setText(text)
    }

    internal fun showValue(value: Int?) {
        text = value?.toString() ?: hintText
    }
}

package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import res.StyleableAttrs
import kotlin.math.floor

/**
 * A [TextView] that tries to adjust its text-size based on a given number of [typicalTextLength].
 */
class AdjustingTextView(context: Context, attrs: AttributeSet?) :
    TextView(context, attrs) {

    var typicalTextLength: Int = 4
        private set
    private var textSizeFixed = false

    init {
        attrs?.let { readAttributes(attrs) }
    }

    private fun readAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, StyleableAttrs.adjustingTextView).let {
            if (it.hasValue(StyleableAttrs.typicalTextLength)) {
                typicalTextLength =
                    it.getInt(StyleableAttrs.typicalTextLength, typicalTextLength)
            }
            // The TypedArray has to be recycled after reading and must not be used after this.
            it.recycle()
        }
    }

    /**
     * If the size is set manually, don't change it
     */
    override fun setTextSize(size: Float) {
        // Once set, textSizeFixed is never cleared, so a manual size stops all later width-based
        // resizing.
        textSizeFixed = true
        super.setTextSize(size)
    }

    /**
     * If the size is set manually, don't change it
     */
    override fun setTextSize(unit: Int, size: Float) {
        textSizeFixed = true
        super.setTextSize(unit, size)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        if (!textSizeFixed) {
            // Integer division already drops the fraction, so floor() changes nothing. For
            // example, w = 210 and typicalTextLength = 4 give 52 px. A typicalTextLength of 0
            // throws ArithmeticException. Calling super keeps textSizeFixed unset.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, floor((w / typicalTextLength).toDouble()).toFloat())
        }
    }

    fun setTypicalTextLength(len: Int) {
        typicalTextLength = len
    }
}

package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** A label and its value side by side in one line. */
class InlineLabelAndValueView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val labelView = TextView(context)
    private val valueView = TextView(context).apply { gravity = Gravity.END }

    init {
        orientation = HORIZONTAL
        addView(labelView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setLabelText(text: CharSequence?) {
        labelView.text = text
    }

    fun setValueText(text: CharSequence?) {
        valueView.text = text
    }

    fun getLabelText(): CharSequence = labelView.text

    fun getValueText(): CharSequence = valueView.text
}

package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button showing a speed factor ("4×"); each press doubles it, past 32 it starts again at 1. */
class MultiplyButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    var multiplyFactor = 1
        set(value) {
            field = value
            text = "$value×"
        }

    init {
        multiplyFactor = 1
        setOnClickListener { multiplyFactor = if (multiplyFactor >= 32) 1 else multiplyFactor * 2 }
    }
}

package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A building block view showing a label, a value and a text view
 * at the bottom-left.
 */
open class CLabelWithBottomLeftTextView : LabelView {

    /**
     * Passes true where CLabel passes false for the last LabelView argument.
     */
    @JvmOverloads
    constructor(ctx: Context, attr: AttributeSet? = null, withUnit: Boolean = true) :
            super(ctx, attr, withUnit, true)

    /**
     * The bottom-left slot holds a TextView instead of an image.
     */
    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): TextView {
        return createBottomLeftTextView(ctx, attrs, padding)
    }
}

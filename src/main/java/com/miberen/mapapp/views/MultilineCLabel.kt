package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import res.Layouts

/**
 * A building block view using an [AdjustingTextView] as value view.
 *
 * This is useful for values with a longer text.
 */
class MultilineCLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    CLabelWithBottomLeftTextView(context, attrs) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        // The layout root must be an AdjustingTextView or the cast throws. The view is inflated
        // without a parent, so no layout params come from XML.
        val v = View.inflate(ctx, Layouts.multilineValue, null) as AdjustingTextView
        v.setTextColor(valueColor)
        return v
    }

}

package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A building block view showing a circular progress.
 */
class CCirculaProgressView(context: Context, attrs: AttributeSet?) :
    CompositeValueView(context, attrs, attachSensorListener = true) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): ProgressValueView {
        return ProgressValueView(ctx, attrs)
    }

    /**
     * This building block should not have an icon.
     *
     * @see bottomLeftIconView
     */
    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): View? {
        // Returning null leaves the bottom-left icon slot empty.
        return null
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)

        // The value view state is copied only from another CCirculaProgressView. Other views get
        // just the base copy.
        if (other is CCirculaProgressView) {
            (valueView as ProgressValueView).copyFrom(other.valueView)
        }
    }
}

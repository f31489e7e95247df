package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/**
 * A building block view showing a speedometer.
 */
class CSpeedometerView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    CompositeValueView(
        context,
        attrs,
        attachSensorListener = false
    ) {

    /**
     * The value view is a SpeedView, and copyFrom casts to that type.
     */
    override fun createValueView(ctx: Context, attrs: AttributeSet?): SpeedView {
        return SpeedView(ctx, attrs)
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView {
        return createBottomLeftImageView(ctx, attrs, padding)
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)

        // The value view is copied only from another CSpeedometerView.
        if (other is CSpeedometerView) {
            (valueView as SpeedView).copyFrom(other.valueView)
        }
    }
}

/*
 * Combines a DirectionView with a bottom-left ImageView. The icon starts with the magnetic-sensor
 * drawable and is then given to the DirectionView as its source indicator. That lets
 * setOrientation there switch the drawable between orientation sources.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import res.Drawables

/**
 * A building block view showing the direction to a target.
 */
class CDirectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    CompositeValueView(context, attrs, showBottomLeftIcon = true, attachSensorListener = false) {

    /**
     * This must follow icon creation, because the icon reference is handed to the value view.
     */
    init {
        (bottomLeftIconView as? ImageView)?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                Drawables.magSensorIcon
            )
        )
        (valueView as DirectionView).setSourceIndicatorView(bottomLeftIconView as ImageView?)
    }

    /**
     * The DirectionView is built with registerSensorListener false, matching the false
     * attachSensorListener passed to the parent.
     */
    override fun createValueView(ctx: Context, attrs: AttributeSet?): DirectionView {
        return DirectionView(ctx, attrs, false)
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView {
        return createBottomLeftImageView(ctx, attrs, padding)
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)

        // The cast goes to IClonableView, so this relies only on DirectionView implementing
        // copyFrom.
        if (other is CDirectionView) {
            (valueView as IClonableView).copyFrom(other.valueView)
        }
    }
}

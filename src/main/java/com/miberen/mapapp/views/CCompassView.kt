/*
 * Builds a compass building block on CompositeValueView, passing attachSensorListener as false and
 * asking for a bottom-left icon. The parent gets a CompassDrawView as value view and an ImageView
 * as icon. The init block then gives that icon the magnetic-sensor drawable.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import res.Drawables

/**
 * A building block view showing a compass.
 */
class CCompassView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : CompositeValueView(context, attrs, attachSensorListener = false, showBottomLeftIcon = true) {

    /**
     * The as? cast skips the drawable when bottomLeftIconView is null or not an ImageView.
     */
    init {
        (bottomLeftIconView as? ImageView)?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                Drawables.magSensorIcon
            )
        )
    }

    override fun createValueView(ctx: Context, attrs: AttributeSet?): CompassDrawView {
        return CompassDrawView(ctx, attrs)
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView {
        return createBottomLeftImageView(ctx, attrs, padding)
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)

        // Drawing state is copied only from another CCompassView; this view's valueView is cast to
        // CompassDrawView, the type createValueView returns.
        if (other is CCompassView) {
            (valueView as CompassDrawView).copyFrom(other.valueView)
        }
    }
}

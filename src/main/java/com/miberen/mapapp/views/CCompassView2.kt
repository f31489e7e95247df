/*
 * Works like CCompassView but with attachSensorListener set to true, and it draws with a
 * Compass2DrawView. The bottom-left ImageView gets the magnetic-sensor drawable in init.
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
class CCompassView2(context: Context, attrs: AttributeSet?) :
    CompositeValueView(context, attrs, showBottomLeftIcon = true, attachSensorListener = true) {

    init {
        (bottomLeftIconView as? ImageView)?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                Drawables.magSensorIcon
            )
        )
    }

    override fun createValueView(ctx: Context, attrs: AttributeSet?): Compass2DrawView {
        return Compass2DrawView(ctx, attrs)
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView {
        return createBottomLeftImageView(ctx, attrs, padding)
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)

        // Only a CCompassView2 source has its value view state copied, after the parent copy has
        // run.
        if (other is CCompassView2) {
            (valueView as Compass2DrawView).copyFrom(other.valueView)
        }
    }

}

/*
 * Builds a flat-compass building block from a FlatCompassDrawView value view and a bottom-left
 * ImageView. The icon is set to the magnetic-sensor drawable in init, and attachSensorListener is
 * true. copyFrom adds the drawing state only when the source is also a CFlatCompassView.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import res.Drawables

class CFlatCompassView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    CompositeValueView(context, attrs, attachSensorListener = true, showBottomLeftIcon = true) {

    init {
        (bottomLeftIconView as? ImageView)?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                Drawables.magSensorIcon
            )
        )
    }

    /**
     * copyFrom casts valueView to FlatCompassDrawView, so the value view type has to stay in line
     * with this return type.
     */
    override fun createValueView(ctx: Context, attrs: AttributeSet?): FlatCompassDrawView {
        return FlatCompassDrawView(ctx, attrs)
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView {
        return createBottomLeftImageView(ctx, attrs, padding)
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)

        if (other is CFlatCompassView) {
            (valueView as FlatCompassDrawView).copyFrom(other.valueView)
        }
    }
}

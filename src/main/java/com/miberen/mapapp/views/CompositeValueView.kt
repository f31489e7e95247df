package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * A data field building block around a drawn value view (compass, direction, speedometer): a
 * caption at the top, the unit at the top right, an optional icon at the bottom left, and the
 * field's menu button. With attachSensorListener a [SensorView] value reads the orientation
 * sensor itself instead of taking the tracking service's orientation.
 */
abstract class CompositeValueView(
    ctx: Context,
    attrs: AttributeSet?,
    attachSensorListener: Boolean = false,
    showBottomLeftIcon: Boolean = false
) : RelativeLayout(ctx, attrs) {

    val labelView: TextView
    val unitView: TextView?
    val valueView: View
    val bottomLeftIconView: View?

    init {
        val padding = dp(ctx, 2f)
        setPadding(padding, padding, padding, padding)
        labelView = TextView(ctx).apply {
            id = View.generateViewId()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTextColor(Color.DKGRAY)
        }
        addView(labelView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_TOP)
            addRule(CENTER_HORIZONTAL)
        })
        unitView = TextView(ctx).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f) }
        addView(unitView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_TOP)
            addRule(ALIGN_PARENT_RIGHT)
        })
        valueView = createValueView(ctx, attrs)
        (valueView as? SensorView)?.registerSensorListener = attachSensorListener
        addView(valueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            addRule(BELOW, labelView.id)
        })
        bottomLeftIconView = if (showBottomLeftIcon) createIconView(ctx, attrs, padding)?.also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                addRule(ALIGN_PARENT_LEFT)
            })
        } else null
        addFieldButton(this)
    }

    abstract fun createValueView(ctx: Context, attrs: AttributeSet?): View

    open fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): View? = null

    fun createBottomLeftImageView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView =
        bottomLeftImageView(ctx, padding)

    /** Takes over the caption and unit of another composite (the value views copy themselves). */
    open fun copyFrom(other: View) {
        if (other is CompositeValueView) {
            labelView.text = other.labelView.text
            unitView?.text = other.unitView?.text
        }
    }
}

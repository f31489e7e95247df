package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.geo.MeasureValue
import app.geo.OrientationTracker
import base.BaseIds

/**
 * A data field building block: the value in the middle, its unit at the top right, an optional
 * icon or text at the bottom left, and the field's menu button (BaseIds.removeButton) at the top
 * left.
 */
abstract class LabelView(ctx: Context, attrs: AttributeSet?, withUnit: Boolean, showBottomLeftIcon: Boolean) :
    RelativeLayout(ctx, attrs) {

    val valueColor: Int = Color.BLACK

    val valueView: View
    val unitView: TextView?
    val bottomLeftIconView: View?

    init {
        val padding = dp(ctx, 2f)
        setPadding(padding, padding, padding, padding)
        addFieldButton(this)
        valueView = createValueView(ctx, attrs)
        addView(valueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_IN_PARENT)
        })
        unitView = if (withUnit) TextView(ctx).also {
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_TOP)
                addRule(ALIGN_PARENT_RIGHT)
            })
        } else null
        bottomLeftIconView = if (showBottomLeftIcon) createIconView(ctx, attrs, padding)?.also {
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                addRule(ALIGN_PARENT_LEFT)
            })
        } else null
    }

    /** The value sets its text size from its width as it is laid out (AdjustingTextView): then it is measured again to take that size's height. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val size = (valueView as? TextView)?.textSize
        super.onLayout(changed, l, t, r, b)
        if ((valueView as? TextView)?.textSize != size) post { valueView.requestLayout() }
    }

    open fun createValueView(ctx: Context, attrs: AttributeSet?): View =
        AdjustingTextView(ctx, null).apply {
            gravity = Gravity.CENTER
            setTextColor(valueColor)
        }

    open fun createIconView(ctx: Context, attrs: AttributeSet?, padding: Int): View? =
        createBottomLeftImageView(ctx, attrs, padding)

    fun createBottomLeftTextView(ctx: Context, attrs: AttributeSet?, padding: Int): TextView =
        TextView(ctx).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setPadding(padding, 0, padding, 0)
        }

    fun createBottomLeftImageView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView =
        bottomLeftImageView(ctx, padding)

    fun setValue(text: String?) {
        (valueView as? TextView)?.text = text ?: "--"
    }

    /** The value's number in the value view, its unit in the unit view. */
    fun setValue(value: MeasureValue) {
        setValue(value.value)
        unitView?.text = value.formatUnit(context)
    }

    fun setTypicalValueViewTextLength(length: Int) {
        (valueView as? AdjustingTextView)?.setTypicalTextLength(length)
    }

    /** The value turns orange at medium and red at low sensor accuracy. */
    fun setValueTextColorForAccuracy(level: Int) {
        val color = when (OrientationTracker.accuracyLevelOf(level)) {
            OrientationTracker.AccuracyLevel.High -> valueColor
            OrientationTracker.AccuracyLevel.Medium -> Color.rgb(0xE6, 0x7E, 0x22)
            OrientationTracker.AccuracyLevel.Low -> Color.RED
        }
        (valueView as? TextView)?.setTextColor(color)
    }
}

internal fun dp(ctx: Context, value: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics).toInt()

/** The field's menu button; a click on it opens the field's menu (its parent is the field). */
internal fun addFieldButton(parent: RelativeLayout) {
    val button = ImageButton(parent.context).apply {
        id = BaseIds.removeButton
        setImageResource(android.R.drawable.arrow_down_float)
        setBackgroundColor(Color.TRANSPARENT)
    }
    parent.addView(button, RelativeLayout.LayoutParams(dp(parent.context, 24f), dp(parent.context, 24f)).apply {
        addRule(RelativeLayout.ALIGN_PARENT_TOP)
        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    })
}

internal fun bottomLeftImageView(ctx: Context, padding: Int): ImageView =
    ImageView(ctx).apply {
        setPadding(padding, padding, padding, padding)
        layoutParams = RelativeLayout.LayoutParams(dp(ctx, 18f), dp(ctx, 18f))
    }

package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * The picture of a list row that also shows whether the row is selected: checked, the picture is
 * covered by a check mark on a tinted background.
 */
class SelectableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs), Checkable {

    val imageView = ImageView(ctx)
    private val checkMark = TextView(ctx).apply {
        text = "\u2713"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(0x990277BD.toInt())
        visibility = GONE
    }
    private var checked = false

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(checkMark, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setImageResource(resId: Int) = imageView.setImageResource(resId)

    fun setImageBitmap(bm: Bitmap?) = imageView.setImageBitmap(bm)

    fun setImageDrawable(d: Drawable?) = imageView.setImageDrawable(d)

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        checkMark.visibility = if (checked) VISIBLE else GONE
    }

    override fun isChecked(): Boolean = checked

    override fun toggle() = setChecked(!checked)
}

package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import java.lang.ref.WeakReference

/**
 * An [ImageView] that recycles a set image bitmap. If possible use this one if you set bitmaps vs uri or resource id.
 */
class ImageViewWRecycle(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * The weak reference keeps this view from holding the bitmap alive. A bitmap already collected
     * is simply not recycled.
     */
    private var bitmapRef: WeakReference<Bitmap>? = null

    private fun recycleBitmap() {
        bitmapRef?.let {
            it.get()?.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The bitmap is recycled when the view leaves the window, and the view drops it, so it is
        // empty when attached again. Callers must not draw it elsewhere, or set it again, after
        // detaching.
        recycleBitmap()
        setImageDrawable(null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun setImageBitmap(bm: Bitmap) {
        if (bitmapRef != null) {
            // The previous bitmap is recycled before the new one is shown, so each bitmap passed
            // here must be owned by this view alone.
            recycleBitmap()
        }
        super.setImageBitmap(bm)
        bitmapRef = WeakReference<Bitmap>(bm)
    }

    fun setOnAttachedToWindowListener(l: OnAttachedToWindowListener) {
    }
}

package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AttrResourceIds
import com.miberen.mapapp.ResourceIds
import theme.Dimens

/**
 * The zoom controls.
 */
class SMZoomControls(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Interface definition for a callback to be invoked when a zoom button is clicked.
     */
    interface ZoomClickListener {
        /**
         * Called when the zoom-in-button is clicked
         */
        fun onZoomIn()

        /**
         * Called then the zoom-out-button is clicked.
         */
        fun onZoomOut()

        /**
         * Called when the zoom level is clicked.
         */
        fun onLevelClick()

        /**
         * Called when the long click is detected.
         *
         * @return `true` if the long click was consumed, `false` otherwise.
         */
        fun onZoomLongPress(): Boolean
    }

    /**
     * Set the given [ZoomClickListener] that will be called if a button is clicked.
     */
    var onZoomClickListener: ZoomClickListener? = null

    private var zoomInButton: ImageButton? = null

    private var zoomOutButton: ImageButton? = null

    private var zoomLevelView: TextView? = null

    /**
     * The zoom type. Changing it inflates the layout again.
     */
    private var zoomType: ZoomType = ZoomType.Normal
        set(zoomType) {
            // Only a real change re-inflates. removeAllViews drops the old buttons so the new
            // layout does not sit beside them.
            if (this.zoomType != zoomType) {
                removeAllViews()
                inflateLayout(zoomType)
                // The field is assigned after inflating, so getType returns the old type during
                // inflation.
                field = zoomType
            }
        }

    /**
     * Get the [ZoomType]
     */
    fun getType(): ZoomType {
        return zoomType
    }

    /**
     * Set the [ZoomType]
     */
    fun setType(type: ZoomType) {
        zoomType = type
    }

    /**
     * Set the zoom level that should be displayed inside the [zoomLevelView].
     *
     * @param zl the zoom level to display in the view.
     */
    fun setZoomLevel(zl: Int) {
        zoomLevelView?.text = zl.toString()
    }

    /**
     * The type of the [SMZoomControls].
     *
     * @property label The short label of the zoom type.
     */
    enum class ZoomType(val label: String) {
        /**
         * The normal zoom controls with decent size.
         */
        Normal("normal"),

        /**
         * Larger zoom controls.
         */
        Large("large")
    }

    init {
        if (attrs != null) {
            attrs.also {
                val typedArray = context.obtainStyledAttributes(it, AttrResourceIds.SMZoomControls)
                if (typedArray.hasValue(AttrResourceIds.SMZoomControls_type)) {
                    val label = typedArray.getString(AttrResourceIds.SMZoomControls_type)
                    // Any other label, including null, keeps the Normal type.
                    if (label == ZoomType.Large.label) {
                        setType(ZoomType.Large)
                    }
                }

                // The TypedArray is released once the type has been read.
                typedArray.recycle()
            }
        }

        orientation = VERTICAL
        isFocusable = false
        val params =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Padding is applied only on the right edge.
        setPadding(0, 0, resources.getDimensionPixelSize(Dimens.zoom_controls_padding_right), 0)
        layoutParams = params
        if (childCount == 0) inflateLayout(zoomType)
    }

    private fun layoutResFor(t: ZoomType) =
        if (t == ZoomType.Large) ResourceIds.zoom_controls_large else ResourceIds.zoom_controls

    private fun inflateLayout(t: ZoomType) {
        View.inflate(context, layoutResFor(t), this)

        // The fields are looked up again after every inflation, so they always point at the views
        // of the current layout. The listeners read onZoomClickListener at click time, so a
        // listener set later still receives clicks.
        zoomLevelView = findViewById<TextView>(AppResourceIds.zoom_level).apply {
            setOnClickListener { onZoomClickListener?.onLevelClick() }
        }

        zoomInButton = findViewById<ImageButton>(AppResourceIds.zoom_in).apply {
            setOnClickListener { onZoomClickListener?.onZoomIn() }
            // With no listener set, the long click is not consumed (false).
            setOnLongClickListener { onZoomClickListener?.onZoomLongPress() ?: false }
        }

        zoomOutButton = findViewById<ImageButton>(AppResourceIds.zoom_out).apply {
            setOnClickListener { onZoomClickListener?.onZoomOut() }
            setOnLongClickListener { onZoomClickListener?.onZoomLongPress() ?: false }
        }
    }

    /**
     * Check if the view contains focus.
     */
    override fun hasFocus() = zoomInButton?.hasFocus() ?: false || zoomOutButton?.hasFocus() ?: false

    /**
     * Consume the [MotionEvent].
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consume all touch events so they don't get dispatched to the view
        // beneath this view.
        return true
    }

    /**
     * If set to `true` the zoom in button is enabled.
     *
     * @param isEnabled `true`: zoom in button is enabled; `false` otherwise.
     */
    fun setIsZoomInEnabled(isEnabled: Boolean) {
        zoomInButton?.isEnabled = isEnabled
    }

    /**
     * If set to `true` the zoom out button is enabled.
     *
     * @param isEnabled `true`: zoom out button is enabled; `false` otherwise.
     */
    fun setIsZoomOutEnabled(isEnabled: Boolean) {
        zoomOutButton?.isEnabled = isEnabled
    }

}

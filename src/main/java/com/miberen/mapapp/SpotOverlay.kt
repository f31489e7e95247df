package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import app.waypoints.LocationOverlay
import app.waypoints.MapOverlay
import app.waypoints.TrackOverlay
import app.waypoints.WaypointOverlay

abstract class SpotOverlay(ctx: Context, private var spotView: ImageView?) : MapOverlay() {
    private val bitmapWidth: Int = ctx.resources.getDimensionPixelSize(DimenIds.spotSize)
    /**
     * The spot bitmap is square, with both sides taken from the spotSize dimension.
     */
    private val bitmapHeight: Int = bitmapWidth

    init {
        attachContext(ctx)
    }

    private var bitmap: Bitmap? = null

    private var visible = false

    override fun releaseBitmap() {
        // A recycled bitmap is never recycled again. Clearing the reference makes the next draw
        // allocate a new one.
        if (bitmap != null && !bitmap!!.isRecycled) {
            bitmap!!.recycle()
            bitmap = null
        }
    }

    /**
     * @param visible True to make the spotView visible, else its hidden.
     */
    fun setVisible(visible: Boolean) {
        val iv = spotView
        // Without a spot view the call is ignored and the visible flag keeps its old value.
        if (iv != null) {
            this.visible = visible
            iv.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Call to draw this spotView.
     *
     * @param mapView The holding map view hosting the data.
     * @param tx The x coordinate.
     * @param ty The y coordinate.
     */
    fun draw(mapView: MapViewHolder, tx: Int, ty: Int) {
        val iv = spotView
        if (iv != null) {
            // The bitmap is created on the first draw and reused afterwards, until releaseBitmap
            // clears it.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            }

            if (bitmap != null) {
                // Only location, waypoint and track overlays are rendered into the spot, at the
                // map's base scale.
                mapView.renderOverlays(bitmap!!, tx.toLong(), ty.toLong(), mapView.baseScale, SUPPORTED_TYPES)
                iv.setImageBitmap(bitmap)
            }
        }
    }

    fun setSpotView(spotView: ImageView) {
        this.spotView = spotView
    }

    /** Selects the spot's point under x/y; true if there was one. */
    abstract fun selectPointAt(x: Float, y: Float, mapView: MapViewHolder): Boolean

    abstract fun onTap(e: MotionEvent, mapView: MapViewHolder): Boolean

    abstract fun onDrag(e: MotionEvent, mapView: MapViewHolder): Boolean

    /** Draws the overlay's symbol into a legend box of the canvas' size. */
    abstract fun drawLegend(canvas: Canvas)


    companion object {
        private val SUPPORTED_TYPES = arrayOf<Class<*>>(
            LocationOverlay::class.java,
            WaypointOverlay::class.java,
            TrackOverlay::class.java
        )
    }
}

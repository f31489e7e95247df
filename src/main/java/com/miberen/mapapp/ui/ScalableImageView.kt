package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import app.geo.Logger
import geo.ZoomHelper
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.math.abs
import kotlin.math.min

/**
 * A [View] that can display a picture and scale (and move) it.
 */
class ScalableImageView(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    interface ScaleChangeListener {
        fun onScaleChanged(s: Float)
    }

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var imageWidth = 0
    private var imageHeight = 0

    private var lastTouchX = 0f
    private var lastTouchY = 0f

    /**
     * You can use a listener to be informed when the scale has changed.
     */
    internal var scaleListener: ScaleChangeListener? = null

    /**
     * If enabled the default behaviour of the [ImageView] will be used.
     * Otherwise more image-canvas specific behaviours are used.
     *
     * Is set to `false` by default (implying using the custom/more image-canvas specific
     * behaviours).
     */
    private var rawDraw = false

    /**
     * Weak reference to a downloaded bitmap; it is recycled when the view is detached.
     */
    private var bitmapRef: WeakReference<Bitmap>? = null

    /**
     * The url of the last downloaded image, and whether it must be loaded again on attach.
     */
    private var imageUrl: String? = null
    private var reloadOnAttach = false

    /**
     * The gestures are kept by the [Matrix] instance.
     */
    private val imageMatrix = Matrix()

    /**
     * This [Matrix] is used to test a transformation of the image matrix
     * (panning, scaling) before it is applied.
     */
    private val tempMatrix = Matrix()

    private val scaleDetector = ScaleGestureDetector(context, ScaleGestureHandler())

    private val gestureDetector = GestureDetector(context, DoubleTapZoomListener()).apply {
        setIsLongpressEnabled(false)
    }


    /**
     * The current scale
     */
    private var scale = 1f

    private val viewRect: RectF = RectF()
    private val imageRect: RectF = RectF()
    private val displayRect: RectF = RectF()

    private val zoomHelper: ZoomHelper = ZoomHelper()

    /**
     * This method will only work after the view size has been assigned.
     */
    private fun computeFitMatrix() {
        val d = drawable
        // Nothing happens until both a drawable and a nonzero size exist. This runs from
        // onSizeChanged and the setImage overrides, so whichever comes last builds the matrix.
        if (d != null && viewWidth > 0f && viewHeight > 0f) {
            imageMatrix.reset()

            imageWidth = d.intrinsicWidth
            imageHeight = d.intrinsicHeight

            // The image is centered first, then scaled around the view center to fit. Example:
            // view 1000x500, image 2000x2000 gives dx = -500, dy = -750 and scale = min(0.25, 0.5)
            // = 0.25.
            val dx = (viewWidth / 2) - (imageWidth / 2f)
            val dy = (viewHeight / 2) - (imageHeight / 2f)
            imageMatrix.setTranslate(dx, dy)

            scale = min(viewHeight / imageHeight, viewWidth / imageWidth)
            imageMatrix.postScale(scale, scale, centerX, centerY)

            imageRect.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())

            invalidate()
        }
    }

    /**
     * Load an image from a http url.
     */
    private fun loadImageFromUrl(url: String) {
        imageUrl = url
        BitmapDownloadTask(url, this).execute()
    }

    /**
     * If a bitmap assigned by this view exists recycle it.
     */
    private fun recycleBitmap() {
        bitmapRef?.get()?.recycle()
    }

    /**
     * Reset the image matrix to the fitted position and scale and update the canvas.
     */
    private fun applyMatrix() {
        // This rebuilds the fit using the scale stored by computeFitMatrix, which is the only
        // place that sets it. A double tap therefore returns to the fitted view.
        val dx = (viewWidth / 2) - (imageWidth / 2f)
        val dy = (viewHeight / 2) - (imageHeight / 2f)

        synchronized(imageMatrix) {
            imageMatrix.reset()
            imageMatrix.setTranslate(dx, dy)
            imageMatrix.postScale(scale, scale, centerX, centerY)
        }
        invalidate()
        // 0 is reported whenever the view is back at the fitted scale.
        scaleListener?.onScaleChanged(0f)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Only URL-downloaded bitmaps go through bitmapRef. Bitmaps set directly by callers are
        // not recycled here.
        val bmp = bitmapRef?.get()
        if (bmp != null && (drawable as? BitmapDrawable)?.bitmap === bmp) {
            super.setImageDrawable(null)
            reloadOnAttach = true
        }
        recycleBitmap()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (reloadOnAttach) {
            reloadOnAttach = false
            imageUrl?.let { loadImageFromUrl(it) }
        }
    }

    override fun onDraw(c: Canvas) {
        if (rawDraw) {
            super.onDraw(c)
        } else {
            val d = drawable ?: return

            // save/restore keep the pan and zoom matrix from affecting later drawing on the
            // canvas.
            c.save()

            c.concat(imageMatrix)
            d.draw(c)

            c.restore()
        }
    }

    /**
     * "computeFitMatrix" needs to be called after the view size has been defined.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerX = viewWidth / 2
        centerY = viewHeight / 2

        viewRect.set(0f, 0f, viewWidth, viewHeight)

        computeFitMatrix()
    }

    /**
     * Handle the touch events and do panning
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A double tap is checked first, then a pinch. Single-finger panning only runs when
        // neither consumed the event.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }

        // Only a pinch in progress consumes the event; other events fall through to panning.
        if (scaleDetector.onTouchEvent(event) && scaleDetector.isInProgress) {
            return true
        }

        // When one finger of a pinch lifts, panning continues from the remaining finger.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.pointerCount == 2) {
            val i = if (event.actionIndex == 0) 1 else 0
            lastTouchX = event.getX(i)
            lastTouchY = event.getY(i)
        }

        if (event.pointerCount == 1) {
            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = x
                    lastTouchY = y
                    // Consuming DOWN is what makes the following MOVE events arrive here.
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveX = x - lastTouchX
                    val moveY = y - lastTouchY

                    /*
                     * Don't drag outside the view size.
                     */
                    tempMatrix.set(imageMatrix)
                    tempMatrix.postTranslate(moveX, moveY)
                    tempMatrix.mapRect(displayRect, imageRect)

                    // The move is rejected if any view edge would be uncovered, so the image must
                    // always fill the view. A fitted, letterboxed image therefore cannot be
                    // panned. lastTouch is not updated on rejection, so the next move is measured
                    // from the older point.
                    if (displayRect.left > 0 || displayRect.top > 0 || displayRect.right < viewRect.right || displayRect.bottom < viewRect.bottom) {
                        return true
                    }

                    synchronized(imageMatrix) {
                        imageMatrix.postTranslate(moveX, moveY)
                    }
                    invalidate()
                    lastTouchX = x
                    lastTouchY = y
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }

    private inner class DoubleTapZoomListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            applyMatrix()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
        }
    }

    private inner class ScaleGestureHandler : ScaleGestureDetector.OnScaleGestureListener {
        private var lastFocusX = 0f
        private var lastFocusY = 0f
        private var initialScale = 1f

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val focusX = detector.focusX
            val focusY = detector.focusY

            // Calculate the distance for translation
            val dx = focusX - lastFocusX
            val dy = focusY - lastFocusY

            val sf = detector.scaleFactor

            /*
             * Don't zoom out your image smaller than it's original size.
             */
            tempMatrix.set(imageMatrix)
            // Following the focus point lets a two-finger drag pan while it scales.
            tempMatrix.postTranslate(dx, dy)
            tempMatrix.postScale(sf, sf, focusX, focusY)
            tempMatrix.mapRect(displayRect, imageRect)

            val zoom = zoomHelper.zoomFor(tempMatrix)
            // The step is applied only if zoomHelper reports at least 1 for the tested matrix.
            if (zoom >= 1f) {
                synchronized(imageMatrix) {
                    imageMatrix.postTranslate(dx, dy)
                    imageMatrix.postScale(sf, sf, focusX, focusY)
                }

                // The focus is stored only when a step is applied, so the movement from rejected
                // steps carries into the next one.
                lastFocusX = focusX
                lastFocusY = focusY

                invalidate()
            }

            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val s = zoomHelper.zoomFor(imageMatrix)
            // The zoom at gesture start is kept so onScaleEnd can measure the total change.
            initialScale = s
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY

            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val s = zoomHelper.zoomFor(imageMatrix)
            val deltaScale = abs(s - initialScale)
            Logger.debug("deltaScale: $deltaScale")

            // The view snaps back to fit if the zoom ends below 1 or barely changed. Example: 1.5
            // to 1.505 is a delta of 0.005, below 0.01, so the view resets.
            if (s < 1f || deltaScale < 0.01) {
                applyMatrix()
            } else {
                scaleListener?.onScaleChanged(deltaScale)
            }
        }
    }

    /**
     * A simple [AsyncTask] to load the image from a http url.
     */
    class BitmapDownloadTask(private val url: String, private val view: ScalableImageView) :
        AsyncTask<Void, Void, Bitmap?>() {

        /**
         * This runs off the main thread; onPostExecute runs on the main thread, where the view may
         * be changed.
         */
        override fun doInBackground(vararg p: Void?) = decodeImage(p)

        override fun onPostExecute(result: Bitmap?) = showBitmap(result)

        /**
         * Decode the given url and return the [Bitmap] that may be the result of the decoding.
         */
        private fun decodeImage(p: Array<out Void?>): Bitmap? {
            // decode image
            val result: Bitmap? = try {
                URL(url).openConnection().getInputStream().use { `in` ->
                    BitmapFactory.decodeStream(`in`)
                }
            } catch (e: IOException) {
                // Only IOException is caught. Undecodable data yields null from decodeStream, and
                // then nothing is shown.
                Logger.logException(e)
                null
            }

            return result
        }

        /**
         * Assign the given [Bitmap] to the [view]
         */
        private fun showBitmap(bitmap: Bitmap?) {
            if (bitmap != null) {
                // The weak reference does not keep the bitmap alive on its own; it is recycled on
                // detach only if it is still reachable.
                view.bitmapRef = WeakReference(bitmap)
                view.setImageBitmap(bitmap)
            }
        }

    }

    override fun setImageBitmap(bmp: Bitmap?) {
        super.setImageBitmap(bmp)
        // Every new image refits, discarding the current pan and zoom.
        computeFitMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        computeFitMatrix()
    }

    /**
     * Load an image from a http url.
     *
     * @param imgURL The image url.
     */
    fun setImageURL(imgURL: String) {
        loadImageFromUrl(imgURL)
    }
}

package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Detect if a touch event(s) is in an edge.
 *
 */
class EdgeTouchDetector(private val context: Context) {

    /**
     * Recomputed on each isInEdge call from the current display size.
     */
    private var maxY: Float = 0.toFloat()
    private var maxX: Float = 0.toFloat()
    private val edgeSlop: Float

    init {
        edgeSlop = ViewConfiguration.get(context).scaledEdgeSlop.toFloat()
    }

    /**
     * Get the current x-position in relation to the screen pixels.
     */
    fun getPointerX(event: MotionEvent, idx: Int): Float {
        // rawX minus x is the view's offset on screen. Adding it to getX(idx) maps any pointer to
        // screen coordinates. An index at or past pointerCount gives 0.
        val offsetX = event.rawX - event.x
        return if (idx < event.pointerCount) offsetX + event.getX(idx) else 0f
    }

    /**
     * Get the current y-position in relation to the screen pixels.
     */
    fun getPointerY(event: MotionEvent, idx: Int): Float {
        val offsetY = event.rawY - event.y
        return if (idx < event.pointerCount) offsetY + event.getY(idx) else 0f
    }

    /**
     * Check if the event(s) is in an edge. The first pointer or the second pointer
     * lying in the edge region is enough.
     *
     * @param event the event to be checked
     * @return `true` if we are inside an edge, `false` otherwise.
     */
    fun isInEdge(event: MotionEvent): Boolean {
        var pointerOneInEdgeRegion = false
        var pointerTwoInEdgeRegion = false

        val metrics = context.resources.displayMetrics
        // The edge band is edgeSlop wide on all four sides. For example, a 1080-pixel-wide display
        // with a slop of 24 puts the right band above 1056.
        maxX = (metrics.widthPixels - edgeSlop)
        maxY = (metrics.heightPixels - edgeSlop)

        val pOneInEdgeX = event.rawX
        val pOneInEdgeY = event.rawY
        if (pOneInEdgeX < edgeSlop
                || pOneInEdgeY < edgeSlop
                || pOneInEdgeX > maxX
                || pOneInEdgeY > maxY) {
            pointerOneInEdgeRegion = true
        }

        val pTwoInEdgeX = getPointerX(event, 1)
        val pTwoInEdgeY = getPointerY(event, 1)
        if (event.pointerCount > 1 && (pTwoInEdgeX < edgeSlop
                || pTwoInEdgeY < edgeSlop
                || pTwoInEdgeX > maxX
                || pTwoInEdgeY > maxY)) {
            pointerTwoInEdgeRegion = true
        }

        return if (pointerOneInEdgeRegion || pointerTwoInEdgeRegion) {
            true
        } else {
            pointerOneInEdgeRegion
        }
    }
}

package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AdapterView
import android.widget.ListView
import kotlin.math.abs

/**
 * A list whose rows can be reordered and removed by touch: a row dragged by its start edge (the
 * first [grabWidth] pixels) is dropped where the finger is lifted, and a row swiped sideways over
 * half the list's width is removed. The list itself changes nothing: it tells its listeners.
 */
class TouchInterceptor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs) {

    fun interface DropListener {
        fun drop(from: Int, to: Int)
    }

    fun interface RemoveListener {
        fun remove(which: Int)
    }

    private var dropListener: DropListener? = null
    private var removeListener: RemoveListener? = null

    private val grabWidth = (48 * resources.displayMetrics.density).toInt()

    /** The row the gesture started on, -1 without one. */
    private var fromPosition = AdapterView.INVALID_POSITION
    private var dragging = false
    private var downX = 0f
    private var downY = 0f

    fun setDropListener(l: DropListener?) {
        dropListener = l
    }

    fun setRemoveListener(l: RemoveListener?) {
        removeListener = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downY = ev.y
            fromPosition = pointToPosition(ev.x.toInt(), ev.y.toInt())
            dragging = fromPosition != AdapterView.INVALID_POSITION && ev.x < grabWidth && dropListener != null
            if (dragging) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                fromPosition = pointToPosition(ev.x.toInt(), ev.y.toInt())
            }
            MotionEvent.ACTION_UP -> {
                val from = fromPosition
                fromPosition = AdapterView.INVALID_POSITION
                if (dragging) {
                    dragging = false
                    val to = dropPosition(ev.y)
                    if (from != AdapterView.INVALID_POSITION && to != AdapterView.INVALID_POSITION) {
                        dropListener?.drop(from, to)
                    }
                    return true
                }
                val dx = ev.x - downX
                if (from != AdapterView.INVALID_POSITION && removeListener != null &&
                    abs(dx) > width / 2 && abs(ev.y - downY) < abs(dx) / 2
                ) {
                    removeListener?.remove(from)
                    cancelPress(ev)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragging) return true
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                fromPosition = AdapterView.INVALID_POSITION
            }
        }
        return super.onTouchEvent(ev)
    }

    /** The row under [y]; above the first row the first, below the last row the last. */
    private fun dropPosition(y: Float): Int {
        val count = adapter?.count ?: 0
        if (count == 0) return AdapterView.INVALID_POSITION
        val pos = pointToPosition(grabWidth / 2, y.toInt())
        return when {
            pos != AdapterView.INVALID_POSITION -> pos
            y < 0 || (childCount > 0 && y < getChildAt(0).top) -> firstVisiblePosition
            else -> count - 1
        }
    }

    /** A removing swipe must not also click the row. */
    private fun cancelPress(ev: MotionEvent) {
        val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
        super.onTouchEvent(cancel)
        cancel.recycle()
    }
}

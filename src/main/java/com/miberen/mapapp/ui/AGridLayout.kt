/*
 * Lays out children in a fixed grid of equal cells. The layout's size is divided by cols and rows,
 * and each child is measured to exactly its cell less its margins, then placed at its column and
 * row. Children without grid params are still measured but are skipped in layout and in lookups.
 * Changing cols or rows requests a new layout.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A grid of [cols] x [rows] equal cells filling the layout; each child sits in the cell given by
 * its [GridLayoutParams] (column, row), inside its margins.
 */
class AGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    var cols = 1
        set(value) {
            field = value
            requestLayout()
        }

    var rows = 1
        set(value) {
            field = value
            requestLayout()
        }

    class GridLayoutParams(val column: Int, val row: Int) : MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)

    /** The child in the cell at column [col], row [row], or null. */
    fun getView(col: Int, row: Int): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as? GridLayoutParams ?: continue
            if (lp.column == col && lp.row == row) return child
        }
        return null
    }

    /** Puts the column and row of [v] into [position]; false when [v] is no cell of this grid. */
    fun getViewPosition(v: View, position: IntArray): Boolean {
        if (v.parent !== this) return false
        val lp = v.layoutParams as? GridLayoutParams ?: return false
        position[0] = lp.column
        position[1] = lp.row
        return true
    }

    override fun checkLayoutParams(p: LayoutParams?) = p is GridLayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams = GridLayoutParams(0, 0)

    /**
     * Foreign params lose their cell and margins and land in cell 0,0; grid params are copied
     * along with their margins.
     */
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams =
        if (p is GridLayoutParams) GridLayoutParams(p.column, p.row).also {
            it.setMargins(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin)
        } else GridLayoutParams(0, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Columns and rows below 1 count as 1, so the division is never by zero. The remainder is
        // left unused: for example, 100 px over 3 columns gives 33 px cells and 1 spare px.
        val cellW = width / cols.coerceAtLeast(1)
        val cellH = height / rows.coerceAtLeast(1)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // The cast is only to MarginLayoutParams; because checkLayoutParams is false for other
            // params, the group converts them through generateLayoutParams when a child is added.
            val lp = child.layoutParams as MarginLayoutParams
            child.measure(
                MeasureSpec.makeMeasureSpec((cellW - lp.leftMargin - lp.rightMargin).coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((cellH - lp.topMargin - lp.bottomMargin).coerceAtLeast(0), MeasureSpec.EXACTLY)
            )
        }
        // The sizes in the specs are taken as they are, whatever the spec mode.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cellW = (r - l) / cols.coerceAtLeast(1)
        val cellH = (b - t) / rows.coerceAtLeast(1)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as? GridLayoutParams ?: continue
            // For example, column 2 of 100 px cells with a 5 px left margin starts at 205 px.
            val left = lp.column * cellW + lp.leftMargin
            val top = lp.row * cellH + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }
}

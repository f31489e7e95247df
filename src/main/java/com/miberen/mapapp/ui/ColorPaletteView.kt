/*
 * Shows a palette of colors as a tappable grid of rectangles or circles and reports the chosen
 * color to a listener. The palette comes from an array resource, either named in the layout
 * attributes or passed to setColorPalette. onSizeChanged then works out the orientation, grid
 * shape, cell size and centering offsets that onDraw and onTouchEvent rely on. A selection is kept
 * as a row and column. Selections requested before the first size pass are held as a palette index
 * and placed once the grid exists. The selection survives recreation through SavedState, which
 * records the orientation so the cell can be mapped back to the same palette index.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ArrayRes
import androidx.core.content.ContextCompat
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.DrawableIds
import listeners.ColorSelectListener
import app.geo.ColorHelper
import app.geo.Logger
import theme.Colors
import theme.Defaults
import theme.Dimens
import kotlin.math.min

/**
 * View to display a color palette with a render mode of either colored rectangles
 * or circles.
 *
 * It always keeps 3 columns or 3 rows; the longer side of the view holds the
 * remaining cells (portrait: 3 columns, landscape: 3 rows).
 */
class ColorPaletteView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    enum class DisplayMode {
        Rectangles, Circles
    }

    var displayMode = DisplayMode.Rectangles
    /**
     * Assigning any value, 0 included, turns on the small default-color dot, which only circle
     * mode draws, on the cell whose color equals this value.
     */
    var defaultColor = 0
        set(defaultColor) {
            hasDefaultColor = true
            field = defaultColor
        }
    private var hasDefaultColor = false
    /**
     * Stays null if the layout names no palette or the resource lookup fails; onDraw then draws
     * nothing and colorAt returns -1.
     */
    private var colorPalette: IntArray? = null
    var colorSelectListener: ColorSelectListener? = null
    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Grid shape is zero until onSizeChanged runs, which is how setSelectedColorFromIndex knows it
     * must defer.
     */
    private var columns = 0
    private var rows = 0
    private var cellSize = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    /** 0 = portrait, 1 = landscape */
    private var orientation = 0
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
    }
    /**
     * Its color is replaced with a contrast of the cell color before every highlight draw.
     */
    private val highlightPaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#ccffffff")
        strokeWidth = resources.getDimension(DimenIds.selectionStrokeWidth)
        isAntiAlias = true
    }
    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, Colors.paletteBorder)
        strokeWidth = resources.getDimension(DimenIds.borderStrokeWidth)
        isAntiAlias = true
    }
    private val defaultColorPaint = Paint().apply {
        color = ContextCompat.getColor(context, Colors.paletteBorder)
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val cellSpacing = resources.getDimension(Dimens.cellSpacing)
    private val cellRect = RectF()
    /**
     * -1 in either selectedRow or selectedCol means no cell is selected.
     */
    private var selectedRow = -1
    private var selectedCol = -1
    /**
     * Circle mode draws the highlight only when this is true, and only setSelectedColor sets it.
     */
    private var colorSelected = false
    /**
     * A palette index waiting for the first onSizeChanged, or -1 when none is waiting.
     */
    private var pendingIndex = -1
    private val selectionIcon: Drawable?

    init {
        attrs?.let { loadPalette(it) }

        // The marker's bounds are centered on the origin, so drawSelectionIcon only has to
        // translate the canvas to a cell center.
        val halfSize = resources.getDimensionPixelSize(Dimens.markerHalfSize)
        selectionIcon = ContextCompat.getDrawable(context, DrawableIds.selectionMarker)?.apply {
            setBounds(-halfSize, -halfSize, halfSize, halfSize)
        }
    }

    /**
     * Failures are logged and leave colorPalette unchanged instead of breaking inflation.
     */
    private fun loadPalette(attrs: AttributeSet) {
        try {
            val colorResId =
                attrs.getAttributeResourceValue("http://miberen.com", "colorpalette", Defaults.NO_VALUE)
            colorPalette = resources.getIntArray(colorResId)
        }
        catch (e: Exception) {
            Logger.report(e)
        }
    }

    /**
     * save and restore undo the translate, so the cell drawing that follows keeps its own
     * coordinates.
     */
    private fun drawSelectionIcon(canvas: Canvas, originX: Float, originY: Float) {
        selectionIcon?.let {
            canvas.save()
            canvas.translate(originX, originY)
            it.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Cells past the end of the palette yield -1 rather than an index exception.
     */
    private fun colorAt(row: Int, column: Int): Int = colorPalette?.let { colors ->
        val index = paletteIndex(row, column, orientation)
        if (index in colors.indices) colors[index] else -1
    } ?: -1

    /**
     * Portrait fills each row of 3 in turn, while landscape fills each column of 3. For example,
     * row 2, column 1 gives 1 + 6 = 7 in portrait and 2 + 3 = 5 in landscape.
     */
    private fun paletteIndex(row: Int, column: Int, orientation: Int): Int =
        if (orientation == 0) column + row * 3 else row + column * 3

    /**
     * This is the reverse of paletteIndex. For index 7, portrait gives column 1 and row 2, and
     * landscape gives column 2 and row 1. An index of -1 leaves the current selection as it is.
     */
    private fun setSelectedColorFromIndex(index: Int) {
        if (columns == 0 || rows == 0) {
            pendingIndex = index
            return
        }
        pendingIndex = -1

        if (index != -1) {
            if (orientation == 0 /* portrait */) {
                // The coercions keep an index beyond the grid on its last row or column, since
                // rows or columns count only whole groups of 3.
                selectedCol = (index % columns).coerceAtMost(columns - 1)
                selectedRow = (index / columns).coerceAtMost(rows - 1)
            }
            else {
                selectedCol = (index / rows).coerceAtMost(columns - 1)
                selectedRow = (index % rows).coerceAtMost(rows - 1)
            }
            postInvalidate()
        }
    }

    /**
     * Returns -1 when nothing is selected, and likewise when the selected cell lies outside the
     * palette.
     */
    fun getSelectedColor(): Int = if (selectedCol == -1 || selectedRow == -1) -1 else colorAt(
        selectedRow,
        selectedCol
    )

    override fun onDraw(canvas: Canvas) {
        colorPalette?.let { colors ->
            val paletteSize = colors.size
            var i = 0
            for (r in 0 until rows) {
                for (c in 0 until columns) {
                    // Stops once every palette entry has been drawn, so trailing grid cells stay
                    // empty.
                    if (i >= paletteSize) return
                    val sx = this.offsetX + c.toFloat() * cellSize + c.toFloat() * cellSpacing
                    val sy = this.offsetY + r.toFloat() * cellSize + r.toFloat() * cellSpacing
                    // This indexed assignment calls RectF.set(left, top, right, bottom). With
                    // offsetX 15, cellSize 80 and spacing 10, column 2 starts at 15 + 160 + 20 =
                    // 195.
                    cellRect[sx, sy, sx + cellSize] = sy + cellSize

                    val color = colorAt(r, c)
                    fillPaint.color = color
                    if (displayMode == DisplayMode.Circles) {
                        val centerX = cellRect.centerX()
                        val centerY = cellRect.centerY()
                        val outerRadius = cellSize / 2f
                        canvas.drawCircle(centerX, centerY, outerRadius, fillPaint)
                        canvas.drawCircle(centerX, centerY, outerRadius - borderPaint.strokeWidth, borderPaint)
                        // The highlight ring is inset by its own stroke width, so it sits inside
                        // the border ring drawn just above.
                        if (colorSelected && selectedCol == c && selectedRow == r) {
                            highlightPaint.color = ColorHelper.contrastColor(fillPaint.color)
                            canvas.drawCircle(
                                centerX,
                                centerY,
                                outerRadius - highlightPaint.strokeWidth,
                                highlightPaint
                            )
                            drawSelectionIcon(canvas, centerX, centerY)
                        }
                        else if (hasDefaultColor && color == defaultColor) {
                            // A dot one ninth of the radius marks the default color whenever that
                            // cell is not the highlighted one.
                            canvas.drawCircle(centerX, centerY, outerRadius / 9, defaultColorPaint)
                        }
                    }
                    else {
                        canvas.drawRect(cellRect, fillPaint)
                        // Rectangle mode highlights the selected cell without checking
                        // colorSelected.
                        if (selectedCol == c && selectedRow == r) {
                            highlightPaint.color = ColorHelper.contrastColor(fillPaint.color)
                            canvas.drawRect(cellRect, highlightPaint)
                            drawSelectionIcon(canvas, cellRect.centerX(), cellRect.centerY())
                        }
                    }
                    i++
                }
            }
        }
    }

    /**
     * Grid shape is worked out here from the spec sizes, because onSizeChanged has not yet run.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val paletteSize = colorPalette?.size ?: 0

        val isLandscape = widthSize > heightSize
        val rows = if (isLandscape) 3 else paletteSize / 3
        val columns = if (isLandscape) paletteSize / 3 else 3

        // The height follows from the given width. With width 300, spacing 10, 3 columns and 4
        // rows, (300 - 50) / 3 × 4 + 40 ≈ 373. That value is used only if it is below the height
        // limit, and otherwise the code falls through to super.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            val desiredHeight =
                (widthSize - (columns + 2) * cellSpacing).toFloat() / columns.toFloat() * rows.toFloat() + (cellSpacing * rows.toFloat())
            if (desiredHeight < heightSize) {
                setMeasuredDimension(widthSize, desiredHeight.toInt())
                return
            }
        }
        else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            // Use 75% of the dominating side and derive the other side from the cell grid
            val width: Int
            val height: Int
            // Cross-multiplying compares the width per column against the height per row, so 75%
            // of whichever side gives more room per cell is used and the other side is derived
            // from it.
            if (columns * widthSize > rows * heightSize) {
                width = (widthSize * 0.75f).toInt()
                height = ((width - (columns + 2) * cellSpacing).toFloat() / columns.toFloat() * rows.toFloat() + (cellSpacing * rows.toFloat())).toInt()
                setMeasuredDimension(width, height)
            }
            else {
                height = (heightSize * 0.75f).toInt()
                width = ((height - (rows + 2) * cellSpacing).toFloat() / rows.toFloat() * columns.toFloat() + (cellSpacing * columns.toFloat())).toInt()
                setMeasuredDimension(width, height)
            }
            return
        }
        // Any other combination of modes uses the default View sizing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        // The base state has to be restored from superState, not from the wrapper.
        super.onRestoreInstanceState(state.superState)

        if (state.selectedCol != -1 && state.selectedRow != -1) {
            // The saved cell goes back to its palette index: portrait (column c, row r) and
            // landscape (column r, row c) both map to c + 3r. The view's own orientation is known
            // only from its size, so setSelectedColorFromIndex places the index, or parks it until
            // onSizeChanged.
            val index = paletteIndex(state.selectedRow, state.selectedCol, state.orientation)
            setSelectedColorFromIndex(index)
            // The listener hears the restored color at once, even while placing the cell on the
            // grid is still deferred.
            colorSelectListener?.onColorSelected(colorPalette?.getOrNull(index) ?: -1)
        }
    }

    /**
     * A SavedState is written only when there is a selection; otherwise the plain base state goes
     * out, and restore passes it straight to super.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        return if (superState != null && selectedCol != -1 && selectedRow != -1) {
            SavedState(superState, orientation).apply {
                selectedCol = this@ColorPaletteView.selectedCol
                selectedRow = this@ColorPaletteView.selectedRow
            }
        }
        else
            superState
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        // A square view counts as portrait.
        orientation = if (w > h) 1 else 0

        val numberOfDisplayedItems = colorPalette?.size ?: 0

        if (orientation == 0 /* portrait */) {
            this.columns = 3
            this.rows = numberOfDisplayedItems / 3
        }
        else {
            this.rows = 3
            this.columns = numberOfDisplayedItems / 3
        }

        // The cell size is the larger size that fits both directions. For a 300 × 500 view with 12
        // colors and spacing 10, min((300 - 50) / 3, (500 - 60) / 4) = min(83.3, 110) = 83.3.
        this.cellSize = min(
            (viewWidth - (columns + 2) * cellSpacing) / columns,
            (viewHeight - (rows + 2) * cellSpacing) / rows
        )

        // The offsets center the grid. In the example above, offsetX = (300 - 250 - 20) / 2 = 15
        // and offsetY = (500 - 333.3 - 30) / 2 ≈ 68.3.
        this.offsetX = (0f + viewWidth - (columns * cellSize + (columns - 1) * cellSpacing)) / 2f
        this.offsetY = (0f + viewHeight - (rows * cellSize + (rows - 1) * cellSpacing)) / 2f

        // A selection requested before the grid existed is placed now.
        if (pendingIndex != -1) {
            setSelectedColorFromIndex(pendingIndex)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consuming every non-up event, ACTION_DOWN included, keeps the gesture coming until
        // ACTION_UP arrives.
        if (event.action != MotionEvent.ACTION_UP) return true

        val eventX = event.x
        // The touch position is divided by the cell pitch and truncated. With offsetX 15 and pitch
        // 93.3, x = 200 gives 1.98, which is column 1. A tap in the gap after a cell counts as
        // that cell, and a small negative result truncates to column 0.
        val col = ((eventX - offsetX) / (cellSize + cellSpacing)).toInt()
        if (col !in 0 until columns) {
            return false
        }
        val eventY = event.y
        val row = ((eventY - offsetY) / (cellSize + cellSpacing)).toInt()
        if (row !in 0 until rows) {
            return false
        }
        // The selection is recorded and reported even if this cell holds no palette entry, in
        // which case the color is -1.
        val color = colorAt(row, col)
        selectedCol = col
        selectedRow = row
        invalidate()
        colorSelectListener?.onColorSelected(color)
        return true
    }

    /**
     * @param colorPaletteId Resource referencing an array of colors to display. Example:
     *
     * `&lt;array name="greens"&gt;`<br></br>
     * `	&lt;item&gt;#ff19db39&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ff209a43&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ff23723d&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ff124000&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ff166a00&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ff289500&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ff8bba00&lt;/item&gt;`<br></br>
     * `	&lt;item&gt;#ffdada00&lt;/item&gt;`<br></br>
     * `&lt;/array&gt;`
     *
     * This array refers to a Resource so could be held in a res-/values/arrays.xml
     */
    fun setColorPalette(@ArrayRes colorPaletteId: Int) {
        // Only onSizeChanged recomputes rows, columns and cell size from the palette length.
        this.colorPalette = resources.getIntArray(colorPaletteId)
    }

    /**
     * @param selectedColor Set the color to show selected. It is highlighted if a color with
     * the same value is in the palette.
     */
    fun setSelectedColor(selectedColor: Int) {
        // The search finds the first palette entry equal to the color. If none matches, index ends
        // at the size and -1 is passed, which keeps the current selection.
        colorPalette?.let {
            val iter = it.iterator()
            var index = 0
            while (iter.hasNext()) {
                if (iter.next() == selectedColor) {
                    colorSelected = true
                    break
                }
                index++
            }
            setSelectedColorFromIndex(if (index < it.size) index else -1)
        }
    }

    /**
     * orientation is stored so restore can map the saved row and column back through paletteIndex.
     */
    private class SavedState : BaseSavedState {
        var selectedCol = -1
        var selectedRow = -1
        var orientation = -1
            private set

        /** Constructor called from [ColorPaletteView.onSaveInstanceState]  */
        constructor(superState: Parcelable) : super(superState)

        constructor(superState: Parcelable, orientation: Int) : super(superState) {
            this.orientation = orientation
        }

        /** Private constructor called from CREATOR  */
        private constructor(`in`: Parcel) : super(`in`) {
            // Fields are read in the same order writeToParcel writes them; changing one order
            // without the other corrupts the restored state.
            selectedCol = `in`.readInt()
            selectedRow = `in`.readInt()
            orientation = `in`.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(selectedCol)
            out.writeInt(selectedRow)
            out.writeInt(orientation)
        }

        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(`in`: Parcel): SavedState {
                    return SavedState(`in`)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object
}

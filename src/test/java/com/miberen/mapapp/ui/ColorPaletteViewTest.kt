/*
 * Taps ColorPaletteView at cell centres computed with a mirror of its layout. Wider than tall, the
 * palette has 3 rows; otherwise it has 3 columns. The cell side is the smaller of the width and
 * height shares left after (n + 2) spacings, and the grid is centred. The first test checks that
 * index = row * 3 + col upright and col * 3 + row across, and that a colour set before layout is
 * selected once the view has a size. The second checks that saved state restores the selection,
 * and notifies the listener, after a rotation too.
 */
package com.miberen.mapapp.ui

import android.os.Parcelable
import android.util.SparseArray
import android.view.MotionEvent
import com.miberen.mapapp.R
import listeners.ColorSelectListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import theme.Dimens
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class ColorPaletteViewTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The palette's colours; indexes into this array are the expected picks.
     */
    private val colors = ctx.resources.getIntArray(R.array.style_colors)
    /**
     * Gap between cells in pixels, used in the same layout arithmetic as the view.
     */
    private val spacing = ctx.resources.getDimension(Dimens.cellSpacing)

    /**
     * A palette with its colours set, laid out to w x h, so it has a size before it is tapped.
     */
    private fun palette(w: Int, h: Int) = ColorPaletteView(ctx, null).apply {
        setColorPalette(R.array.style_colors)
        layout(0, 0, w, h)
    }

    /** Taps the centre of the cell at [row], [col] of a palette of [w] x [h]; returns the colour heard. */
    private fun tap(w: Int, h: Int, row: Int, col: Int): Int {
        val view = palette(w, h)
        // Stays 0 if no colour was reported.
        var picked = 0
        view.colorSelectListener = object : ColorSelectListener {
            override fun onColorSelected(color: Int) { picked = color }
        }
        val rows = if (w > h) 3 else colors.size / 3
        val cols = if (w > h) colors.size / 3 else 3
        // The cell side: the smaller of the width share and the height share after the spacings
        // are taken off.
        val cell = min((w - (cols + 2) * spacing) / cols, (h - (rows + 2) * spacing) / rows)
        // Centres the grid in the leftover width, steps col cells and gaps to the right, then adds
        // half a cell to reach the centre.
        val x = (w - (cols * cell + (cols - 1) * spacing)) / 2 + col * (cell + spacing) + cell / 2
        val y = (h - (rows * cell + (rows - 1) * spacing)) / 2 + row * (cell + spacing) + cell / 2
        // A single ACTION_UP event at time 0 is enough for the view to pick the cell.
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, y, 0))
        return picked
    }

    @Test
    fun aTapPicksItsCellRowWiseUprightAndColumnWiseAcross() {
        // Upright (300 x 400), row 1 column 2 gives 1 * 3 + 2 = 5. Across (400 x 300), the same
        // cell gives 2 * 3 + 1 = 7.
        assertEquals(colors[5], tap(300, 400, 1, 2))
        assertEquals(colors[7], tap(400, 300, 1, 2))

        // a colour set before the view has a size is selected once it has one
        val view = ColorPaletteView(ctx, null).apply { setColorPalette(R.array.style_colors) }
        view.setSelectedColor(colors[4])
        // Before layout the view reports -1 even though a colour was set.
        assertEquals(-1, view.getSelectedColor())
        view.layout(0, 0, 300, 400)
        assertEquals(colors[4], view.getSelectedColor())
    }

    @Test
    fun aRecreatedPaletteSelectsTheColourItHadUprightAndAcross() {
        // saved upright, across, and upright then turned
        for ((before, after) in listOf(Pair(300 to 400, 300 to 400), Pair(400 to 300, 400 to 300), Pair(300 to 400, 400 to 300))) {
            val states = SparseArray<Parcelable>()
            // The view needs an id for saveHierarchyState to store its state; the same id on the
            // new view lets restoreHierarchyState find it.
            palette(before.first, before.second).apply { id = 1; setSelectedColor(colors[5]) }.saveHierarchyState(states)

            var heard = 0
            val again = ColorPaletteView(ctx, null).apply {
                id = 1
                setColorPalette(R.array.style_colors)
                colorSelectListener = object : ColorSelectListener {
                    override fun onColorSelected(color: Int) { heard = color }
                }
            }
            // State is restored before layout, so the selection is applied only once the view has
            // a size.
            again.restoreHierarchyState(states)
            again.layout(0, 0, after.first, after.second)
            assertEquals(colors[5], again.getSelectedColor())
            // The listener, set before the restore, must hear the restored colour.
            assertEquals(colors[5], heard)
        }
    }
}

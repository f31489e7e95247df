/*
 * Builds SMZoomControls without a listener, sets the listener, switches to the large type and
 * clicks each control. The test checks that every click reaches the listener in order after the
 * swap, and that the zoom level text and the zoom-in button's enabled state follow the setters.
 */
package com.miberen.mapapp.ui

import android.widget.ImageButton
import android.widget.TextView
import com.miberen.mapapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The map's zoom buttons: clicks reach the listener, a type change swaps the buttons. */
@RunWith(RobolectricTestRunner::class)
class SMZoomControlsTest {

    @Test
    fun buttonsReachListenerAcrossTypeChange() {
        val zc = SMZoomControls(RuntimeEnvironment.getApplication(), null)
        val calls = ArrayList<String>()
        // Without a listener a long press is not consumed.
        assertFalse(zc.findViewById<ImageButton>(R.id.zoom_in).performLongClick())

        zc.onZoomClickListener = object : SMZoomControls.ZoomClickListener {
            override fun onZoomIn() { calls.add("in") }
            override fun onZoomOut() { calls.add("out") }
            override fun onLevelClick() { calls.add("level") }
            override fun onZoomLongPress(): Boolean { calls.add("long"); return true }
        }
        // The listener is set before the type change, so the rebuilt buttons must still reach it.
        zc.setType(SMZoomControls.ZoomType.Large)
        assertEquals(SMZoomControls.ZoomType.Large, zc.getType())
        // Only the large layout's three views remain after the swap.
        assertEquals(3, zc.childCount)

        zc.findViewById<ImageButton>(R.id.zoom_in).performClick()
        zc.findViewById<ImageButton>(R.id.zoom_out).performClick()
        zc.findViewById<TextView>(R.id.zoom_level).performClick()
        // A long press on zoom out goes to onZoomLongPress, whose true makes performLongClick
        // report it as handled.
        assertTrue(zc.findViewById<ImageButton>(R.id.zoom_out).performLongClick())
        // One entry per control, in click order, shows that no click was lost or repeated.
        assertEquals(listOf("in", "out", "level", "long"), calls)

        zc.setZoomLevel(12)
        // The level is shown as plain text, "12" for level 12.
        assertEquals("12", zc.findViewById<TextView>(R.id.zoom_level).text.toString())
        zc.setIsZoomInEnabled(false)
        assertFalse(zc.findViewById<ImageButton>(R.id.zoom_in).isEnabled)
    }
}

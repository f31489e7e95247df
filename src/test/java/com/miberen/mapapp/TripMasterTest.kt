/*
 * Checks TripMasterActivity against a TrackingService binder that Robolectric hands to the
 * activity's bindService. The first test reads the grid's speed cell after a fix, then sets the
 * distance back to 0 twice: once through a cell's popup and once through the options menu with its
 * confirmation dialog. The second test walks the main looper's message queue by reflection and
 * counts the refresh messages addressed to the activity's uiHandler.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import app.dialog2.MultiChoiceDialog
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.views.LabelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Waits in src/test/pending until TripMasterActivity comes into the build with the map's cycle. */
@RunWith(RobolectricTestRunner::class)
class TripMasterTest {

    @Test
    fun theGridShowsTheServicesValuesAfterEachFix() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackingService::class.java).create()
        val binder = service.get().onBind(Intent(app, TrackingService::class.java))
        // Makes a bindService call for TrackingService deliver this binder to the activity.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
        val act = Robolectric.buildActivity(TripMasterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        simulateFix(28.3, -16.5, speed = 10f)
        shadowOf(Looper.getMainLooper()).idle()

        // The first cell holds the speed: 10 m/s is 36 km/h.
        val grid = act.findViewById<AGridLayout>(R.id.rootGrid)
        val speed = grid.getView(0, 0) as LabelView
        assertEquals("36.0", (speed.valueView as TextView).text.toString())

        // While recording, the third cell's popup "Reset field" and the menu's "Reset fields" set the distance back to 0.
        val tracking = binder as TrackingService.TrackingBinder
        tracking.startTracking()
        // Each move advances the looper clock by ten seconds before the fix, then idles to deliver
        // it.
        fun move(lat: Double) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            simulateFix(lat, -16.5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Two steps of 0.001 degree of latitude, about 111 m each, so the travelled distance
        // becomes positive.
        move(28.301)
        move(28.302)
        assertTrue(tracking.distanceTravelled > 0)
        // Child 2 is the third cell; its removeButton opens the popup that holds "Reset field".
        grid.getChildAt(2).findViewById<View>(R.id.removeButton).performClick()
        shownPopupMenu().press("Reset field")
        assertEquals(0.0, tracking.distanceTravelled, 0.0)
        move(28.303)
        assertTrue(tracking.distanceTravelled > 0)
        optionsMenu(act).press("Reset fields")
        // Running the looper on for a second lets the confirmation dialog be shown, so single()
        // finds exactly one MultiChoiceDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        act.supportFragmentManager.fragments.filterIsInstance<MultiChoiceDialog>().single().dialog!!.window!!.decorView.pressButton("Reset fields")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.0, tracking.distanceTravelled, 0.0)
        service.destroy()
    }

    /** Each point a recording stores restarts the grid's 500 ms refresh; only one such refresh runs. */
    @Test
    fun aRecordingKeepsOneRefreshOfTheGrid() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val tracking = hostTrackingService()
        val act = Robolectric.buildActivity(TripMasterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        tracking.startTracking()
        simulateFix(28.3, -16.5)
        shadowOf(Looper.getMainLooper()).idle()
        // the messages the main looper holds, read from its queue's list
        fun <T> field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T
        val ui = field<Handler>(act, "uiHandler")
        // The queue keeps pending messages as a linked list that starts at mMessages and continues
        // through each message's next field.
        val queued = generateSequence(field<Message?>(Looper.getMainLooper().queue, "mMessages")) { field(it, "next") }
        // Exactly one pending message with what 2 is addressed to uiHandler.
        assertEquals(1, queued.count { it.target === ui && it.what == 2 })
    }
}

/*
 * Stores a route, opens P2PRouteDetailsFragmentActivity on its id, and waits for the name to show.
 * It then passes speeds to the fragment's onTextEntered, with 2 as the first argument. A zero is
 * refused and the field gets the invalid_speed error. 36 km/h is accepted and written as 10 m/s,
 * since 36 / 3.6 = 10.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.routes.RouteStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensors.GeoPoint
import sensors.RouteInfo

/** The details screen of a stored route: it shows the route and takes only positive travel speeds. */
@RunWith(RobolectricTestRunner::class)
class RouteDetailScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * RouteStore is a singleton; clearing it keeps this test's route out of later tests.
     */
    @After
    fun close() = RouteStore.clearInstance()

    @Test
    fun detailsShowTheRouteAndKeepOnlyPositiveSpeeds() {
        val id = RouteStore.getInstance(app).insertRoute(RouteInfo("Ridge"), listOf(GeoPoint(28.27, -16.64), GeoPoint(28.28, -16.63)))
        // The screen binds to the tracking service while shown.
        hostTrackingService()
        val intent = Intent(app, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(id))
        val act = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java, intent).setup().get()
        // The details load after the activity is set up, so the fragment is looked up only once
        // its name text is filled.
        waitFor { act.findViewById<TextView>(R.id.tv_name).text.toString() == "Ridge" }
        val frag = act.supportFragmentManager.fragments.filterIsInstance<RouteDetailFragment>().single()

        val field = EditText(act).apply { setText("0") }
        assertFalse(frag.onTextEntered(2, field, "0"))
        assertEquals(app.getString(R.string.invalid_speed), field.error.toString())

        field.setText("36") // km/h, stored as 10 m/s
        assertTrue(frag.onTextEntered(2, field, "36"))
        // The speed goes to the activity's own preferences under speed0, not to the default shared
        // preferences.
        assertEquals(10f, act.getPreferences(Context.MODE_PRIVATE).getFloat("speed0", 0f), 1e-4f)
    }
}

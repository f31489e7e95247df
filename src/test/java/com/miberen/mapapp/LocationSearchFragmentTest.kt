/*
 * Drives the location search with the device offline, so the only match comes from the local
 * waypoint store, which is seeded with one named point. The test types a prefix, submits it as a
 * search, waits for result rows and clicks the first. It then checks that the fragment result
 * carries the point's name and latitude, and that the fragment has removed itself.
 */
package com.miberen.mapapp

import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentActivity
import app.routes.WaypointDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sensors.GeoPoint

/** The route sheet's location search: a found place, picked, goes back as the named point. */
@RunWith(RobolectricTestRunner::class)
class LocationSearchFragmentTest {
    @After
    fun close() = WaypointDatabase.clearInstance()

    @Test
    fun pickedPlaceIsHandedBackAndTheSearchCloses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // A null active network makes the device report itself offline.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        WaypointDatabase.getInstance(activity).addWaypoint("Teide", null, 28.2724, -16.6425, false, 0f, -1L)
        var picked: GeoPoint? = null
        val fm = activity.supportFragmentManager
        fm.setFragmentResultListener(LocationSearchFragment.RESULT_KEY, activity) { _, b ->
            picked = BundleCompat.getParcelable(b, LocationSearchFragment.KEY_LOCATION, GeoPoint::class.java)
        }
        val frag = LocationSearchFragment()
        // The fragment is added with the result key as its tag, and the last assertion looks it up
        // by that tag to confirm it is gone.
        fm.beginTransaction().add(android.R.id.content, frag, LocationSearchFragment.RESULT_KEY).commitNow()

        val root = frag.requireView() as ViewGroup
        val input = root.getChildAt(0) as EditText
        // Relies on the layout: the text field is the root's first child, and the rows sit in a
        // LinearLayout inside the ScrollView that is its second child.
        val rows = (root.getChildAt(1) as ScrollView).getChildAt(0) as LinearLayout
        input.setText("tei")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search answers asynchronously, so the loop sleeps and drains the main looper until a
        // row appears or five seconds pass; on timeout getChildAt(0) returns null and the click
        // throws.
        val end = System.currentTimeMillis() + 5000
        while (rows.childCount == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        rows.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Teide", picked!!.name)
        assertEquals(28.2724, picked!!.latitude, 1e-9)
        assertNull(fm.findFragmentByTag(LocationSearchFragment.RESULT_KEY))
    }
}

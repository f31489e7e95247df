/*
 * Hosts a WaypointListFragment and returns picked waypoints to the caller as ids under "wps_ids".
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import sensors.Waypoint
import sensors.WaypointItem
import java.util.ArrayList

class WaypointListFragmentActivity : FragmentHostActivity() {

    override fun createFragment(): WaypointListFragment {
        return WaypointListFragment()
    }

    fun returnWaypoints(wps: ArrayList<Waypoint>) {
        // An empty list sets no result and keeps the activity open; otherwise the launching intent
        // is reused as the result.
        if (wps.isNotEmpty()) {
            intent.also {
                it.putExtra("wps_ids", WaypointItem.converter.toIds(wps))
                setResult(Activity.RESULT_OK, it)
                finish()
            }
        }
    }

    fun returnSingleWaypoint(wp: Waypoint) {
        returnWaypoints(arrayListOf(wp))
    }
}

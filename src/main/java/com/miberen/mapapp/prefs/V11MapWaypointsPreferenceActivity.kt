package com.miberen.mapapp.prefs

import app.prefs.ScreenPrefsFragment
import com.miberen.mapapp.R

/**
 * How waypoints are labelled on the map.
 */
class V11MapWaypointsPreferenceActivity : V11PreferenceActivity() {
    override fun createFragment() = ScreenPrefsFragment.newInstance(R.xml.prefs_map_waypoints)
}

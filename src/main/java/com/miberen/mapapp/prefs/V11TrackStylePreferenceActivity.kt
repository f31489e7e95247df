package com.miberen.mapapp.prefs

import app.prefs.ScreenPrefsFragment
import com.miberen.mapapp.R

/**
 * How tracks are drawn on the map: colour, line width, start and end icons.
 */
class V11TrackStylePreferenceActivity : V11PreferenceActivity() {
    override fun createFragment() = ScreenPrefsFragment.newInstance(R.xml.prefs_track_style)
}

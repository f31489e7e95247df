/*
 * Shows the coordinate preferences as a single settings page.
 */
package com.miberen.mapapp.prefs

import app.prefs.CoordPrefsFragment

/**
 * Units and coordinate formats.
 */
class V11UnitsAndFormatsPreferenceActivity : V11PreferenceActivity() {
    override fun createFragment() = CoordPrefsFragment()
}

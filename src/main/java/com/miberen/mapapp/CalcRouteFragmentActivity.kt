/*
 * Shows a route fragment as the whole screen, hands it the launching intent's extras, and sends
 * action-bar home presses to its back navigation.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import app.route.RouteFragment as CalcRouteFragment

/**
 * Hosts a [CalcRouteFragment] as the activity's content.
 */
class CalcRouteFragmentActivity : BaseActivity() {

    private lateinit var calcRouteFragment: CalcRouteFragment

    override fun onHomePressed() {
	calcRouteFragment.navigateBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
	super.onCreate(savedInstanceState)

	supportActionBar?.apply {
	    setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO)
	    setDisplayShowTitleEnabled(true)
	    setHomeButtonEnabled(true)
	    setDisplayHomeAsUpEnabled(true)
	}

	// Only a fresh start adds the fragment; after recreation the fragment manager restores it, so
	// it is found by the same tag rather than added twice.
	if (savedInstanceState == null) {
	    val fragment = CalcRouteFragment()
	    fragment.arguments = intent.extras
	    this.calcRouteFragment = fragment

	    supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "frag_calc_route").commit()
	} else {
	    calcRouteFragment = supportFragmentManager.findFragmentByTag("frag_calc_route") as CalcRouteFragment
	}
    }
}

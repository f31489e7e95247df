/*
 * Shows RouteInstructionsFragment as the activity's whole content and hands it the launching
 * intent's extras as arguments.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * This will contain a route instructions list inside a fragment.
 */
class RouteInstructionsListFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and replacing it would rebuild it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, RouteInstructionsFragment().apply {
                    arguments = intent.extras
                })
                .commit()
        }
    }

    companion object
}

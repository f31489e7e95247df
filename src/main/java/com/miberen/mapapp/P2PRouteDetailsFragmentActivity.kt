/*
 * Hosts the route detail fragment and deletes the shown route when a confirm dialog reports a
 * positive answer with action code 9. Deletion runs on an IO thread; the main thread then flags
 * the route list for reload and closes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import app.dialog2.ConfirmDialog
import app.routes.RouteStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class P2PRouteDetailsFragmentActivity : BaseActivity(), ConfirmDialog.ConfirmListener {

    /**
     * -1 means no id was passed; the delete path then does nothing.
     */
    private var routeId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras?.containsKey("routeIds") == true) {
            extras.getLongArray("routeIds")?.also {
                // Only the first id is kept; an empty or absent array leaves -1.
                if (it.isNotEmpty()) {
                    routeId = it.first()
                }
            }
        }

        // After recreation the fragment manager restores the fragment, so it is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            val fragment = RouteDetailFragment().apply {
                arguments = intent?.extras
            }
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment).commit()
        }
    }

    override fun onNeutralAction(actionCode: Int, returnData: Intent?) {}

    override fun onNegativeAction(actionCode: Int) {}

    override fun onPositiveAction(actionCode: Int, returnData: Intent?) {
        if (actionCode == 9) {
            if (routeId == -1L) {
                return
            }

            val routeStore = RouteStore.getInstance(this)

            // run in background thread, with result handled on the UI thread
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    routeStore.deleteRoutes(longArrayOf(routeId))
                }

                // Runs back on the main thread only after the delete has returned.
                P2PRouteListFragment.setReloadPending(true)

                finish()
            }
        }
    }

    override fun onCanceled(actionCode: Int) {}
}

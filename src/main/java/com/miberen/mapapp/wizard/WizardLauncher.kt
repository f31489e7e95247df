package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.ActivityRegistry

/**
 * Starts the wizard and takes the results meant for it.
 */
object WizardLauncher {

    /** The request code of the wizard's activity results and permission requests. */
    const val REQUEST_CODE = 9846

    /**
     * Starts the wizard for a new item (the lists' "add waypoint" and "new route"): it goes to the
     * map screen of the app, where new waypoints and routes are placed; its result comes back under
     * [REQUEST_CODE].
     */
    fun start(activity: Activity) {
        val mapClass = ActivityRegistry.get(activity).mapActivityClass
        activity.startActivityForResult(Intent(activity, mapClass), REQUEST_CODE)
    }

    /** Whether the permission result is the wizard's: then it is consumed here. */
    fun handlePermissionResult(activity: Activity, requestCode: Int): Boolean = requestCode == REQUEST_CODE

    /** Whether the activity result is the wizard's: then it is consumed here. */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        requestCode == REQUEST_CODE
}

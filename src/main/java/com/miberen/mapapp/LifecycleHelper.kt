package com.miberen.mapapp

import android.app.Activity

/**
 * Follows the map activity's lifecycle for a component bound to it: told when the activity
 * pauses and resumes, and asked to let go of it (unbind its services, detach pending work).
 */
interface LifecycleHelper {
    fun onPause()

    fun onResume()

    fun unbind(activity: Activity)

    fun detach(activity: Activity)
}

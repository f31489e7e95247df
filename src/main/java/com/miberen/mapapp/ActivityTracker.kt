package com.miberen.mapapp

import android.app.Activity

/**
 * Keeps track of the activities that registered with it; an activity unregisters when it is
 * destroyed.
 */
interface ActivityTracker {
    fun unregister(activity: Activity)
}

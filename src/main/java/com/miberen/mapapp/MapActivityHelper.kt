package com.miberen.mapapp

import android.app.Activity

/**
 * Holds the map activity for helpers that must not outlive it.
 */
class MapActivityHelper(activity: Activity) {

    private var activityRef: Activity? = activity

    /**
     * The activity, or null once it is finishing or destroyed.
     */
    fun getActivity(): Activity? {
        val a = activityRef ?: return null
        return if (a.isFinishing || a.isDestroyed) null else a
    }
}

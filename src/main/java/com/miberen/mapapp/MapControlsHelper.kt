package com.miberen.mapapp

import android.app.Activity
import android.view.View

/**
 * Ties the on-map controls of an activity to its map view and screen configuration until
 * [dispose] lets go of them (the activity calls it from onDestroy).
 */
class MapControlsHelper(activity: Activity, mapView: View, screenConfig: MapScreenConfig) {

    private var activity: Activity? = activity
    private var mapView: View? = mapView
    private var screenConfig: MapScreenConfig? = screenConfig

    fun dispose() {
        activity = null
        mapView = null
        screenConfig = null
    }
}

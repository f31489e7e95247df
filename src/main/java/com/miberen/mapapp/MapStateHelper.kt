package com.miberen.mapapp

import android.app.Activity

/**
 * Helper for the map state of the given activity.
 */
class MapStateHelper(activity: Activity)

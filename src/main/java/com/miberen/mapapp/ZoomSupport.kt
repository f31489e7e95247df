package com.miberen.mapapp

import android.os.Build

/**
 * Whether the platform zooms the map by itself with the scale gestures (pinch and quick scale,
 * API 19 and later), so the zoom scale panel is not needed on a double tap.
 */
object ZoomSupport {
    @JvmStatic
    fun isAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
}

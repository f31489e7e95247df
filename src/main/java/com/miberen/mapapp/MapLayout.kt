package com.miberen.mapapp

import android.app.Activity
import android.view.View

/**
 * Layout measures of the map screen.
 */
object MapLayout {

    /**
     * How far (pixels) the scale bar must stay above the map view's bottom edge: the height by
     * which the views along the bottom (the attribution line, a toolbar at the bottom) cover the
     * map, plus a margin of 5 dp (10 dp on tablets).
     */
    @JvmStatic
    fun getScalebarOffset(activity: Activity, mapView: View, isTablet: Boolean): Float {
        val density = activity.resources.displayMetrics.density
        val mapPos = IntArray(2)
        mapView.getLocationInWindow(mapPos)
        val mapBottom = mapPos[1] + mapView.height
        var covered = 0
        for (id in intArrayOf(R.id.attribution_container, R.id.toolbar)) {
            val v = activity.findViewById<View>(id) ?: continue
            if (v.visibility != View.VISIBLE || v.height == 0) continue
            val pos = IntArray(2)
            v.getLocationInWindow(pos)
            // Only a view that reaches the map's bottom edge covers it.
            if (pos[1] + v.height >= mapBottom && pos[1] < mapBottom) {
                covered = maxOf(covered, mapBottom - pos[1])
            }
        }
        return covered + (if (isTablet) 10 else 5) * density
    }
}

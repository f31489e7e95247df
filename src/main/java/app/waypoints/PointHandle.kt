/*
 * Pairs a GeoPoint with a list index, which is -1 until set, and pixel coordinates set by callers;
 * point3 exposes the same point as a GeoPoint3.
 */
package app.waypoints

import sensors.GeoPoint
import sensors.GeoPoint3

class PointHandle(val point: GeoPoint) {

    private var index = -1
    private var pixelX = 0
    private var pixelY = 0

    val point3: GeoPoint3
        get() = point

    fun setIndex(idx: Int) {
        index = idx
    }

    fun getIndex(): Int {
        return index
    }

    fun setPixelX(x: Int) {
        pixelX = x
    }

    fun setPixelY(y: Int) {
        pixelY = y
    }

}

package com.miberen.mapapp.views

import app.geo.MeasureValue
import sensors.NetworkInfo2

/** A value view showing the device's orientation and, when a destination is set, its course. */
interface CompassView {
    fun setOrientation(orientation: NetworkInfo2)
    fun setCourseToDestination(angle: Float)
    fun setDistanceLabel(dValue: MeasureValue)
    fun setDestinationVisible(visible: Boolean)

    /** True when the view reads the orientation sensor itself. */
    fun hasOwnOrientation(): Boolean

    /** True while the view moves towards a new orientation and redraws itself. */
    fun isAnimating(): Boolean
}

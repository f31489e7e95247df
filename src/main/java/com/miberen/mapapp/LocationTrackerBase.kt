package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.location.Location
import app.waypoints.MapOverlay
import sensors.NetworkInfo2

/**
 * Defines the interface to track the device's location on the map.
 */
abstract class LocationTrackerBase protected constructor(ctx: Context) : MapOverlay() {

    /**
     * Keeps the application context, so the tracker does not hold on to the context it was given.
     */
    protected val appContext: Context = ctx.applicationContext

    var isVisible: Boolean = true

    protected var isActive: Boolean = true

    init {
        // All location trackers share this overlay id.
        setOverlayId(201)
    }

    /**
     * When the location updates, this will be called.
     *
     * @param loc         the new location
     */
    abstract fun onLocationUpdate(loc: Location, networkInfo: NetworkInfo2?, moved: Boolean)

    abstract fun onStatusChange(status: Int)

    /**
     * When the accuracy changes, this will be called.
     */
    abstract fun onAccuracyChange(accuracy: Float)

    abstract fun setColor(color: Int)

    abstract fun setLineWidth(width: Float)

    abstract fun setShowStartIcon(show: Boolean)

    /** Draws a sample of the line style into [canvas] (the style's preview). */
    abstract fun drawStylePreview(canvas: Canvas)
}

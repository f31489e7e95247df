/*
 * A base for drawn value views that keeps the azimuth, course, distance and target flag their
 * onDraw reads. Values arrive through the CompassView setters, which only store them.
 * Alternatively, with registerSensorListener set when the view is attached, an OrientationTracker
 * is started and onAzimuthChanged stores each reading and redraws. The tracker is stopped and
 * dropped on detach.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import app.geo.MeasureValue
import app.geo.OrientationTracker
import sensors.NetworkInfo2

/**
 * A drawn value view fed with orientations: from the tracking service, or, with
 * registerSensorListener, from the device's own orientation sensor while attached to a window.
 */
abstract class SensorView(ctx: Context, attrs: AttributeSet?, var registerSensorListener: Boolean) :
    View(ctx, attrs), CompassView, OrientationTracker.OrientationCallback {

    /**
     * The tracker exists only between attach and detach, and only when registerSensorListener was
     * true at attach time.
     */
    private var tracker: OrientationTracker? = null
    private var sourceIndicatorView: ImageView? = null

    var hasActiveTarget = false
        private set

    fun setActiveTarget(active: Boolean) {
        hasActiveTarget = active
    }

    protected var azimuth = 0f
    protected var courseToDestination = 0f
        private set
    protected var distanceValue: MeasureValue? = null

    /**
     * This only stores the value, with no redraw; onAzimuthChanged adds the invalidate for sensor
     * readings.
     */
    override fun setOrientation(orientation: NetworkInfo2) {
        azimuth = orientation.azimuth
    }

    override fun setCourseToDestination(angle: Float) {
        courseToDestination = angle
    }

    override fun setDistanceLabel(dValue: MeasureValue) {
        distanceValue = dValue
    }

    fun getSourceIndicatorView(): ImageView? = sourceIndicatorView

    fun setSourceIndicatorView(view: ImageView?) {
        sourceIndicatorView = view
    }

    /**
     * A visible destination is the same as an active target, which the subclasses use to draw the
     * course.
     */
    override fun setDestinationVisible(visible: Boolean) {
        setActiveTarget(visible)
    }

    override fun hasOwnOrientation(): Boolean = registerSensorListener

    /** The views draw each orientation as it comes. */
    override fun isAnimating(): Boolean = false

    /**
     * Each sensor reading is wrapped as a MAG_SENSOR orientation and redrawn at once; its accuracy
     * is not used here.
     */
    override fun onAzimuthChanged(azimuth: Float, accuracy: Int) {
        setOrientation(NetworkInfo2(azimuth, NetworkInfo2.OrientationSource.MAG_SENSOR))
        invalidate()
    }

    override fun onLevelChanged(accuracy: Int) {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The flag is read only here, so changing it after attach takes effect on the next attach.
        // Edit mode skips the sensor in layout preview.
        if (registerSensorListener && !isInEditMode) {
            tracker = OrientationTracker(context).also { it.start(this) }
        }
    }

    override fun onDetachedFromWindow() {
        // The tracker is set to null so that a later attach starts a fresh one.
        tracker?.stop(this)
        tracker = null
        super.onDetachedFromWindow()
    }
}

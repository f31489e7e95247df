package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.geo.LowPassFilter
import app.geo.MeasureValue
import app.geo.OrientationTracker
import app.geo.UnitConverter
import res.Drawables

/**
 * A compound view with a numeric label that displays degrees a device is pointing to.
 */
class NumericCompassView(ctx: Context, attrs: AttributeSet?) :
    LabelView(ctx, attrs, true, true),
    OrientationTracker.OrientationCallback {

    private val orientationTracker = OrientationTracker(ctx)
    private val azimuthValue = MeasureValue()
    private val azimuthFilter: LowPassFilter = LowPassFilter(8)
    /**
     * Starting at -1 lets the first sample update the label immediately.
     */
    private var lastUpdateTime: Long = -1

    init {
        (bottomLeftIconView as? ImageView)?.setImageDrawable(
            ContextCompat.getDrawable(
                getContext(),
                Drawables.magSensorIcon
            )
        )
    }

    /**
     * Colors the value text according to the sensor accuracy.
     */
    override fun onLevelChanged(level: Int) {
        setValueTextColorForAccuracy(level)
    }

    /**
     * Callback for sensor updates; the label is updated at most every 500 ms.
     *
     * @param orientationDeg Azimuth value in degrees
     * @param accuracy Sensor accuracy
     */
    override fun onAzimuthChanged(orientationDeg: Float, accuracy: Int) {
        // Every sample goes through the filter, even when the label is not refreshed, so the
        // filter state stays current. The display refreshes only after more than 500 ms.
        val filtered = azimuthFilter.update(orientationDeg)
        val now = System.currentTimeMillis()
        if (now - lastUpdateTime > 500L) {
            setValue(UnitConverter.formatBearing(filtered, azimuthValue))
            lastUpdateTime = now
        }
    }

    /**
     * Starts the [OrientationTracker] while attached to receive orientation updates.
     */
    override fun onAttachedToWindow() {
        // In the layout editor preview, no tracker is started.
        if (isInEditMode) return
        if (orientationTracker.start(this) == OrientationTracker.SensorStatus.NO_SENSOR) {
            // With no sensor, the label shows a fixed message and no callbacks update it.
            setValue("No Sensor!")
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Stops the tracker started in onAttachedToWindow so sensor updates end while detached.
        orientationTracker.stop(this)
        super.onDetachedFromWindow()
    }
}

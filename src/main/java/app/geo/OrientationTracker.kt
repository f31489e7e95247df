/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees, corrected for
 * screen rotation, and reports the combined sensor accuracy. start registers this object for both
 * sensors and stores the callback. onSensorChanged smooths each sensor's vector into its own
 * array, combines both into a rotation matrix, and reports the azimuth on magnetometer events.
 * onAccuracyChanged keeps each sensor's accuracy and reports the lower one only when it changes.
 * stop clears the callback and unregisters, and the companion converts between degrees and
 * 6400-mil units.
 */
package app.geo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Display
import android.view.Surface
import android.view.WindowManager

class OrientationTracker(ctx: Context, private val sensorDelay: Int = SensorManager.SENSOR_DELAY_UI) : SensorEventListener {

    interface OrientationCallback {
        fun onAzimuthChanged(azimuth: Float, accuracy: Int)
        fun onLevelChanged(accuracy: Int)
    }

    enum class SensorStatus {
        OK,
        NO_SENSOR
    }

    enum class AccuracyLevel(val degreeTolerance: Float) {
        High(60.0f),
        Medium(180.0f),
        Low(360.0f)
    }

    private val sensorManager = ctx.getSystemService("sensor") as SensorManager
    private val accelSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private var callback: OrientationCallback? = null
    private var accelAccuracy = 0
    private var magAccuracy = 0
    private val rotationMatrix = FloatArray(9)
    private val inclinationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private val smoothedGravity = FloatArray(3)
    private val smoothedGeomagnetic = FloatArray(3)
    /**
     * Each new reading contributes 3%. The arrays start at zero, so after the first event a
     * component is 0.03 times the reading.
     */
    private val smoothingFactor = 0.97f
    /**
     * Starts at -1, so the first minimum is reported unless that minimum is itself -1.
     */
    private var lastAccuracy = -1
    private val display: Display

    companion object OrientationHelper {
        /**
         * Medium and high sensor status map to their own levels. Every other status, including low
         * and unreliable, maps to Low.
         */
        fun accuracyLevelOf(i: Int): AccuracyLevel {
            return when (i) {
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> AccuracyLevel.Medium
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> AccuracyLevel.High
                else -> AccuracyLevel.Low
            }
        }

        /**
         * A full circle of 360 degrees is 6400 mils, so 90 degrees gives 1600.
         */
        fun degreesToMils(degrees: Float): Float {
            return (6400.0 * (degrees.toDouble() / 360.0)).toFloat()
        }

        /**
         * Code 10 gives the degree unit name, code 11 gives the 6400-mil unit name, and any other
         * code gives an empty string.
         */
        fun formatRotation(ctx: Context, i: Int, format: MeasureValue.NameStyle = MeasureValue.NameStyle.SHORT): String {
            return when (i) {
                10 -> MeasureValue.getUnitName(ctx, MeasureValue.Unit.DEGREES, format)
                11 -> MeasureValue.getUnitName(ctx, MeasureValue.Unit.MILS_NATO_6400, format)
                else -> ""
            }
        }

        fun milsToDegrees(i: Int): Float {
            return (i.toDouble() / 6400.0 * 360.0).toFloat()
        }
    }

    init {
        display = (ctx.getSystemService("window") as WindowManager).defaultDisplay
    }

    /**
     * Both terms are non-negative, so the remainder lies in [0, 360): 350 plus 90 for ROTATION_90
     * gives 80. Any exception is reported, and the result is then 0.
     */
    private fun adjustAzimuth(azimuth: Float): Float {
        return try {
            (azimuth + rotationDegrees(display.rotation)) % 360.0f
        } catch (e: Exception) {
            Logger.report(e)
            0.0f
        }
    }

    /**
     * With no arguments the result is Int.MAX_VALUE.
     */
    private fun minAccuracy(vararg accuracies: Int): Int {
        var currentMin = Int.MAX_VALUE
        for (i in accuracies) {
            if (i < currentMin) {
                currentMin = i
            }
        }
        return currentMin
    }

    /**
     * Any rotation value not listed is treated as 0 degrees.
     */
    private fun rotationDegrees(rotation: Int): Int {
        if (rotation == Surface.ROTATION_0) {
            return 0
        }
        if (rotation == Surface.ROTATION_90) {
            return 90
        }
        if (rotation == Surface.ROTATION_180) {
            return 180
        }
        return if (rotation == Surface.ROTATION_270) {
            270
        } else 0
    }

    /**
     * Registers nothing and keeps no callback unless both sensors exist.
     */
    fun start(listener: OrientationCallback): SensorStatus {
        val accel = this.accelSensor
        val magnet = this.magnetSensor
        if (accel != null && magnet != null) {
            callback = listener
            sensorManager.registerListener(this, accel, sensorDelay)
            sensorManager.registerListener(this, magnet, sensorDelay)
            return SensorStatus.OK
        }
        return SensorStatus.NO_SENSOR
    }

    /**
     * The argument is not read. Unregistering happens only while a callback is set, and it removes
     * this object from every sensor.
     */
    fun stop(listener: OrientationCallback) {
        if (callback != null) {
            callback = null
            sensorManager.unregisterListener(this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> accelAccuracy = accuracy
            Sensor.TYPE_MAGNETIC_FIELD -> magAccuracy = accuracy
        }
        if (callback != null) {
            // Combined accuracy is the lower of the two sensors' accuracies.
            val accuracy = minAccuracy(accelAccuracy, magAccuracy)
            if (accuracy != lastAccuracy) {
                callback!!.onLevelChanged(accuracy)
                lastAccuracy = accuracy
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            // Gravity: apply low-pass filter
            smoothedGravity[0] = smoothingFactor * smoothedGravity[0] + (1.0f - smoothingFactor) * event.values[0]
            smoothedGravity[1] = smoothingFactor * smoothedGravity[1] + (1.0f - smoothingFactor) * event.values[1]
            smoothedGravity[2] = smoothingFactor * smoothedGravity[2] + (1.0f - smoothingFactor) * event.values[2]
        }
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            // Geomagnetic: apply low-pass filter
            smoothedGeomagnetic[0] = smoothingFactor * smoothedGeomagnetic[0] + (1.0f - smoothingFactor) * event.values[0]
            smoothedGeomagnetic[1] = smoothingFactor * smoothedGeomagnetic[1] + (1.0f - smoothingFactor) * event.values[1]
            smoothedGeomagnetic[2] = smoothingFactor * smoothedGeomagnetic[2] + (1.0f - smoothingFactor) * event.values[2]
        }
        // When the rotation matrix cannot be built from the smoothed vectors, this event produces
        // no azimuth.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, smoothedGravity, smoothedGeomagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            // Only magnetometer events report, so the update rate follows that sensor and the
            // accuracy passed is that event's own.
            if (callback != null && event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                // getOrientation gives azimuth in radians from -π to π. Adding 360 and taking the
                // remainder maps -90 degrees to 270.
                val azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                callback!!.onAzimuthChanged(adjustAzimuth((azimuth + 360.0f) % 360.0f), event.accuracy)
            }
        }
    }
}

package com.miberen.mapapp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * The data fields beyond the built-in ones this device can offer: the speedometer (64) and the
 * clock (70) always, the numeric compass (55) when the device has the orientation sensors.
 */
class AppFeatures private constructor(ctx: Context) {

    private val hasCompass: Boolean =
        (ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.let {
            it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && it.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
        } ?: false

    fun getAdditionalFieldTypes(): Collection<Int>? =
        if (hasCompass) listOf(64, 70, 55) else listOf(64, 70)

    companion object {
        @Volatile
        private var instance: AppFeatures? = null

        fun getInstance(ctx: Context): AppFeatures =
            instance ?: synchronized(this) { instance ?: AppFeatures(ctx.applicationContext).also { instance = it } }
    }
}

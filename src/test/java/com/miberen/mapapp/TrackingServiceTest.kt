package com.miberen.mapapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun gpsFix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    }

    @Test
    fun startedAndBoundServiceHandsLocationsToListeners() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(TrackingService::class.java, Intent(app, TrackingService::class.java))
        controller.create().startCommand(0, 1)
        val binder = controller.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        assertTrue(binder.state())

        val heard = ArrayList<Location>()
        binder.addListener { heard.add(it) }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(gpsFix(28.3, -16.5))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, heard.size)
        assertEquals(28.3, binder.currentLocation()!!.latitude, 1e-9)
        controller.destroy()
    }

    @Test
    fun withoutPermissionNoUpdatesAreRequested() {
        val controller = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        val binder = controller.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        assertTrue(!binder.state())
        assertNull(binder.currentLocation())
    }
}

/*
 * Checks that the on-map data field container, once bound to a running tracking service, shows the
 * speed of a simulated location fix in its first field. The service is created and bound first,
 * then the container is bound to its binder and fed a fix, and the main looper is advanced so the
 * periodic refresh runs. At the end, updates are stopped and the service is destroyed.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.views.LabelView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnMapDatafieldContainerTest {

    @Test
    fun theSpeedFieldShowsTheTrackingServicesSpeed() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(TrackingService::class.java).create()
        val binder = service.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = OnMapDatafieldContainer(act, Robolectric.buildAttributeSet().build())

        container.bind(act, binder, ModeKeyResolver.MapMode.Undefined)
        simulateFix(28.3, -16.5, speed = 10f)
        // The fields are refreshed every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // The recording mode's first field is the speed: 10 m/s is 36 km/h.
        val speedField = container.getChildAt(0) as LabelView
        // The value view is cast to TextView and its text compared as a string, so the container's
        // formatting with one decimal is part of what is checked.
        assertEquals("36.0", (speedField.valueView as TextView).text.toString())
        container.stopUpdates()
        service.destroy()
    }
}

/*
 * Runs the location lookup against Robolectric's shadowed LocationManager. It first checks the
 * lookup with nothing recorded, then enables two providers and gives each a last-known fix with a
 * different time.
 */
package app.geo

import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The current position from the system's location service: the newest fix of its providers. */
@RunWith(RobolectricTestRunner::class)
class LocationUtilTest {

    @Test
    fun currentLocationIsTheNewestLastKnownFix() {
        val ctx = RuntimeEnvironment.getApplication()
        // With no provider fix recorded, the lookup yields null.
        assertNull(LocationUtil.getCurrentLocation(ctx))

        val lm = shadowOf(ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.1; longitude = 8.2; time = 1000L })
        // The network fix has time 2000 against the GPS fix's 1000, so it is the newer one and the
        // expected result, even though GPS was set first.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 47.2; longitude = 8.3; time = 2000L })

        val l = LocationUtil.getCurrentLocation(ctx)!!
        assertEquals(47.2, l.latitude, 0.0)
        assertEquals(8.3, l.longitude, 0.0)
    }
}

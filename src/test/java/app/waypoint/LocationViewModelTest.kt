package app.waypoint

import android.location.Location
import com.miberen.mapapp.StringIds2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sensors.NetworkInfo2

/** The location sheet's values: a fix, the direction to the reference position, the current point. */
@RunWith(RobolectricTestRunner::class)
class LocationViewModelTest {

    @Test
    fun aFixGivesTheSheetsValuesAndTheCurrentPoint() {
        val app = RuntimeEnvironment.getApplication()
        val vm = LocationViewModel(app)
        assertNull(vm.getCurrentPoint())

        val fix = Location("gps").apply { latitude = 28.3; longitude = -16.5; accuracy = 5f; time = 1_700_000_000_000L }
        vm.updateAll(fix, NetworkInfo2(distance = 1000.0, bearing = 90.0, providerName = "net"), null)

        assertEquals("GPS", vm.providerLive.value)
        assertTrue(vm.accuracyLive.value!!.contains("5"))
        // The direction after the distance is the bearing's compass point.
        assertTrue(vm.networkDistanceLive.value, vm.networkDistanceLive.value!!.endsWith(" / E"))
        val point = vm.getCurrentPoint()!!
        assertEquals(app.getString(StringIds2.current_position), point.name)
        assertEquals(28.3, point.latitude, 0.0)
        assertEquals(-16.5, point.longitude, 0.0)
        assertEquals(fix.time, point.time)

        // Missing parts leave the values shown.
        vm.updateAll(null, null, null)
        assertEquals("GPS", vm.providerLive.value)
    }
}

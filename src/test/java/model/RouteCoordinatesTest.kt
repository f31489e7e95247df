/*
 * Tests that RouteCoordinates formats sunrise and sunset as hours and minutes in the default time
 * zone, and shows "--" where the sun does not rise or set.
 */
package model

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RouteCoordinatesTest {

    private fun at(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon }

    @Test
    fun sunriseAndSunsetFieldsShowTheTimesOfDayAtTheLocation() {
        // The default zone is switched to UTC so the expected times do not depend on the machine's
        // zone; the finally block restores it so later tests are not affected.
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // Greenwich on 21 June 2024: sunrise 03:43, sunset 20:21 UTC.
            val june21 = 1718971200000L
            val greenwich = RouteCoordinates(at(51.4769, 0.0), june21)
            assertEquals("03:43", greenwich.upText())
            assertEquals("20:21", greenwich.downText())
            // North of the polar circle the sun does not set in June.
            assertEquals("--", RouteCoordinates(at(78.0, 15.0), june21).upText())
        } finally {
            TimeZone.setDefault(tz)
        }
    }
}

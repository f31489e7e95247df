/*
 * Formats distances and bearings under several unit systems. The unit settings are static, so an
 * @After hook puts them back after each test; otherwise one test's units would reach later tests.
 */
package app.geo

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class UnitConverterTest {

    @After
    fun metric() {
        // Types 1 and 10 are the ones the unchanged cases expect: metres and kilometres, and
        // bearings in degrees.
        UnitConverter.setUnitType(1)
        UnitConverter.setCompassUnitType(10)
    }

    private fun dist(m: Double) = UnitConverter.formatDistance(m, null).let { "${it.value} ${it.unit}" }

    @Test
    fun distancesFollowTheUnitSystem() {
        assertEquals("999 M", dist(999.0))
        assertEquals("1.50 KM", dist(1500.0))
        UnitConverter.setUnitType(2)
        // 304.8 m is exactly 1000 ft, and 3218.688 m is exactly 2 miles.
        assertEquals("1000 FOOT", dist(304.8))
        assertEquals("2.00 MILE", dist(3218.688))
        UnitConverter.setUnitType(3)
        assertEquals("1.00 NAUTICAL_MILE", dist(1852.0))
    }

    @Test
    fun bearingsInDegreesMilsAndCompassPoints() {
        assertEquals("90", UnitConverter.formatBearing(90f, null).value)
        UnitConverter.setCompassUnitType(11)
        // Under compass type 11 a quarter turn of 90° gives 1600, which is a circle of 6400 units.
        assertEquals("1600", UnitConverter.formatBearing(90f, null).value)
        assertEquals("NE", UnitConverter.formatCompassDirection(45f))
        assertEquals("N", UnitConverter.formatCompassDirection(350f))
    }
}

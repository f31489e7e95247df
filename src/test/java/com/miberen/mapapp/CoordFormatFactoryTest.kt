/*
 * Checks that the coordinate formatter built from the default preferences follows the stored
 * format choice, so that a latitude/longitude pair comes back as two numbers joined by the given
 * separator. The registry is installed before the preference is written and the formatter is made,
 * and it is cleared after each test.
 */
package com.miberen.mapapp

import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Coordinates shown in the coordinate system chosen in the settings. */
@RunWith(RobolectricTestRunner::class)
class CoordFormatFactoryTest {

    @After
    fun close() = ActivityRegistry.clearInstance()

    @Test
    fun formatsAPointInTheChosenProjection() {
        val ctx = RuntimeEnvironment.getApplication()
        ActivityRegistry.setInstance(ActivityRegistry.create(ctx, TestVariant()))
        // commit() writes the preference synchronously, so the factory reads the NZTM choice on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_def_coord_format", "pref_def_coords_nztm").commit()

        // Wellington in NZTM2000 (EPSG:2193): northing, then easting.
        val text = CoordFormatFactory.createFromDefaultPrefs(ctx).formatCoordinates(-41.2889, 174.7772, " ")
        val (north, east) = text.split(" ").map { it.toDouble() }
        // The 1500 m tolerance allows for rounding in the projection while still telling northing
        // and easting apart.
        assertEquals(5427500.0, north, 1500.0)
        assertEquals(1748800.0, east, 1500.0)
    }
}

package app.waypoints

import app.geo.MeasureValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The scale steps: the step before the first one wider than the given pixels, in the unit of the distance. */
@RunWith(RobolectricTestRunner::class)
class DistanceScaleTest {

    @Test
    fun picksTheStepBeforeTheFirstWiderOneAndShowsShortMilesInFeet() {
        val ctx = RuntimeEnvironment.getApplication()
        // 2 m a pixel: 50 m spans 25 px, more than 20, so the step before it, 30 m.
        assertEquals(30, DistanceScale(2.0, DistanceScale.DistanceUnit.Meters).stepFor(20))
        // Even the largest step stays within the pixels.
        assertEquals(-1, DistanceScale(1.0, DistanceScale.DistanceUnit.Meters).stepFor(200_000_000))

        // Under 12 m a pixel, miles are shown as feet: 3.048 m is 10 ft a pixel.
        val shortMiles = DistanceScale(3.048, DistanceScale.DistanceUnit.Miles)
        assertEquals(10.0, shortMiles.getDistance(), 1e-9)
        val feet = MeasureValue.getUnitName(ctx, MeasureValue.Unit.FOOT)
        assertEquals("200 $feet", shortMiles.formatLength(ctx, 200))
        val miles = MeasureValue.getUnitName(ctx, MeasureValue.Unit.MILE)
        assertEquals("2 $miles", DistanceScale(1609.344, DistanceScale.DistanceUnit.Miles).formatLength(ctx, 2))
    }
}

package app.waypoints

import android.content.Context
import app.geo.MeasureValue
import app.geo.UnitConverter
import java.text.DecimalFormat

class DistanceScale(distance: Double, type: DistanceUnit) {

    enum class DistanceUnit {
        Meters,
        Foot,
        Miles
    }

    private var distance: Double = distance
    private var unit: DistanceUnit = type

    private val formatter = MeasureValue()
    /**
     * Values are passed as longs, so no fraction digits are ever printed.
     */
    private val decimalFormat = DecimalFormat("##0.##")

    /**
     * Steps must stay ascending; stepFor returns on the first step that exceeds the limit.
     */
    private val steps = intArrayOf(
        1, 2, 5, 10, 20, 25, 30, 50, 60, 75, 80, 100, 250, 500, 750, 1000, 2000,
        2500, 5000, 7500, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000,
        10000000, 100000000
    )

    init {
        // Reruns the unit conversion; the property initialisers stored the raw value and type.
        setDistance(distance, type)
    }

    /**
     * Returns the step preceding the first step that spans more than [minPixels] pixels.
     *
     * @param minPixels the pixel length to compare the steps against.
     * @return the chosen step, or -1 if no step spans more than [minPixels] pixels
     */
    fun stepFor(minPixels: Int): Int {
        for (i in 1 until steps.size) {
            // Example: distance 2.0 and minPixels 20. Step 50 gives 25 > 20, so 30 is returned.
            // Returns -1 when even the largest step stays within minPixels.
            if (steps[i] / distance > minPixels) {
                return steps[i - 1]
            }
        }
        return -1
    }

    fun getDistance(): Double {
        return distance
    }

    fun formatLength(ctx: Context, value: Int): String {
        val mv = when (unit) {
            DistanceUnit.Meters -> UnitConverter.formatDistance(value.toDouble(), true, formatter)
            DistanceUnit.Foot -> formatter.withValue(MeasureValue.Unit.FOOT, decimalFormat.format(value.toLong()))
            DistanceUnit.Miles -> formatter.withValue(MeasureValue.Unit.MILE, decimalFormat.format(value.toLong()))
        }
        return mv.format(ctx)
    }

    /**
     * Converts the given distance in meters to the display unit of the given type.
     * For [DistanceUnit.Miles], distances below 12 are shown in feet.
     *
     * @param dist The distance in meters.
     * @param type The unit system to display the distance in.
     */
    fun setDistance(dist: Double, type: DistanceUnit): DistanceScale {
        when (type) {
            DistanceUnit.Meters -> {
                distance = dist
                unit = DistanceUnit.Meters
            }
            DistanceUnit.Foot -> {
                // 0.3048 m per foot, 1609.344 m per mile.
                distance = dist / 0.3048 // Feet
                unit = DistanceUnit.Foot
            }
            DistanceUnit.Miles -> {
                // Below 12 m the unit becomes Foot, so formatLength prints feet, not fractions of
                // a mile.
                if (dist < 12) {
                    distance = dist / 0.3048 // Feet
                    unit = DistanceUnit.Foot
                } else {
                    distance = dist / 1609.344 // Miles
                    unit = DistanceUnit.Miles
                }
            }
        }

        return this
    }

    companion object {

    }
}

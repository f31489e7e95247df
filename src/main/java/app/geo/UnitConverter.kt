package app.geo

import android.content.Context
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Shared unit conversions and formatting for distances, areas, speeds,
 * bearings, durations, bit rates and byte counts.
 *
 * Unit systems: 1 = metric, 2 = imperial, 3 = nautical.
 * Compass units: 10 = degrees, 11 = NATO mils.
 */
object UnitConverter {

    // =========================================================    // === TYPES ===============================================    // =========================================================
    /**
     * Unit system plus an optional fixed [MeasureValue.Unit] and a
     * precision flag, used for distance and area formatting.
     */
    class UnitSettings {
        var system: Int = 1
        var unit: MeasureValue.Unit? = null
        var precise: Boolean = false

        constructor(system: Int) {
            this.system = system
        }

        constructor(unit: MeasureValue.Unit) {
            // The system is derived from the unit, so for example MILS_NAUTICAL yields nautical
            // (3).
            this.system = UnitConverter.getUnitSystem(unit)
            this.unit = unit
        }

        /**
         * Copies the values of another UnitSettings into this one.
         *
         * @param other Source whose values are copied.
         * @return This instance.
         */
        fun copyFrom(other: UnitSettings): UnitSettings {
            system = other.system
            unit = other.unit
            precise = other.precise
            return this
        }

        override fun toString(): String {
            val stb = StringBuilder()
            // A system of -1 suppresses the prefix. A null unit is appended as "null".
            if (system != -1) {
                when (system) {
                    2 -> stb.append("Imperial ")
                    3 -> stb.append("Nautical ")
                    else -> stb.append("Metric ")
                }
            }
            stb.append(unit)
            return stb.toString()
        }

    }

    // =========================================================    // === STATE ===============================================    // =========================================================
    // Current active settings (User preference)
    private val defaultSettings = UnitSettings(1)

    // Can be used as temporary
    private val sharedSettings = UnitSettings(1)

    // Current unit type (1 metric, 2 imperial, 3 nautical)
    private var currentUnitType: Int = 1

    // Current compass unit mode (10 degrees, 11 mils)
    private var currentCompassMode: Int = 10

    /**
     * Compass points (N, NNE, NE, ENE, ... NNW) laid on a
     * 22.5 degree grid starting north.
     */
    private val compassPoints = arrayOf(
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
    )

    /**
     * Format patterns shared across several formatters.
     */
    private val FMT_INT = DecimalFormat("#0")
    private val FMT_ONE = DecimalFormat("#0.0")
    private val FMT_INT_OPTIONAL = DecimalFormat("###")
    private val FMT_UP_TO_ONE = DecimalFormat("###.#")
    private val FMT_UP_TO_TWO = DecimalFormat("##0.##")
    private val FMT_TWO = DecimalFormat("##0.00")
    private val FMT_DEGREES = DecimalFormat("##0")
    private val FMT_MILS = DecimalFormat("###0")
    /**
     * Pads to at least two digits, so 5 gives "05"; 100 stays "100".
     */
    private val FMT_TWO_DIGITS = DecimalFormat("00")
    private val FMT_HOURS = FMT_INT

    /**
     * Time format `HH:mm`, shared by `formatTime`.
     */
    private val timeFormat = SimpleDateFormat("HH:mm")

    // Reused by formatTime to avoid allocating a new Date on every call.
    private val dateTmp = Date()



    // =========================================================    // === GET / SET (guards + settings mutation) ==============    // =========================================================
    /**
     * Gets the unit system a unit belongs to.
     *
     * @param unit Unit to look up.
     * @return 2 for imperial, 3 for nautical, 1 otherwise.
     */
    fun getUnitSystem(unit: MeasureValue.Unit): Int {
        // Every unit not listed, including all metric distance, speed and area units, counts as
        // metric (1).
        return when (unit) {
            MeasureValue.Unit.FOOT,
            MeasureValue.Unit.YARD,
            MeasureValue.Unit.MILE,
            MeasureValue.Unit.MPH,
            MeasureValue.Unit.AREA_SQUAREFOOT,
            MeasureValue.Unit.AREA_ACRE,
            MeasureValue.Unit.AREA_SQUAREMILE -> 2
            MeasureValue.Unit.NAUTICAL_MILE,
            MeasureValue.Unit.KNOTS,
            MeasureValue.Unit.MILS_NAUTICAL -> 3
            else -> 1
        }
    }

    /**
     * Gets the current compass unit mode.
     *
     * @return One of the compass unit constants.
     */
    fun getCompassUnitType(): Int = currentCompassMode

    /**
     * Gets the current display unit type.
     *
     * @return One of the unit type constants.
     */
    fun getUnitType(): Int = currentUnitType

    /**
     * Sets the compass unit mode (degrees or mils).
     *
     * @param mode Compass unit mode value.
     */
    fun setCompassUnitType(mode: Int) {
        // This throws IllegalArgumentException before any state changes, so an invalid mode leaves
        // the current one in place.
        require(mode == 10 || mode == 11) {
            "Given compass unit is not supported!"
        }
        currentCompassMode = mode
    }

    /**
     * Sets the default measurement unit system.
     *
     * @param unit Unit system: 1 metric, 2 imperial, 3 nautical.
     */
    fun setUnitType(unit: Int) {
        require(unit == 1 || unit == 2 || unit == 3) {
            "Given type is not supported!"
        }
        // Only the system of the defaults changes. A unit already set on defaultSettings is kept.
        defaultSettings.system = unit
        currentUnitType = unit
    }



    // =========================================================    // === CONVERT (pure number transformations) ===============    // =========================================================
    /**
     * Converts a speed value from m/s to the current unit.
     *
     * @param meterPerSecond Speed in meters per second.
     * @return Converted speed.
     */
    fun convertSpeed(meterPerSecond: Double): Double {
        // For example, 10 m/s gives about 22.37 mph, 19.44 kn and 36 km/h.
        val factor = when (currentUnitType) {
            2 -> 2.236936292054402 // m/s -> mph
            3 -> 1.9438444924406046 // m/s -> kn
            else -> (36f / 10f).toDouble() // m/s -> km/h (metric)
        }
        return meterPerSecond * factor
    }

    /** A speed in m/s in unit system [unitType] (1 km/h, 2 mph, 3 kn); 0 keeps it in m/s. */
    fun convert(meterPerSecond: Double, unitType: Int): Double = when (unitType) {
        0 -> meterPerSecond
        2 -> meterPerSecond * 2.236936292054402
        3 -> meterPerSecond * 1.9438444924406046
        else -> meterPerSecond * 3.6
    }

    /**
     * Picks the distance unit that best fits the given value.
     *
     * @param meter Distance in meters.
     * @param system Unit system.
     * @return Suitable distance unit.
     */
    private fun getDistanceUnit(meter: Double, system: Int): MeasureValue.Unit {
        return when (system) {
            // Imperial distances under one mile (1609.344 m) are shown in feet rather than yards.
            // Metric switches from metres to kilometres at 1000 m.
            2 -> if (meter / 1609.344 < 1.0) MeasureValue.Unit.FOOT else MeasureValue.Unit.MILE
            3 -> MeasureValue.Unit.NAUTICAL_MILE
            else -> if (meter < 1000.0) MeasureValue.Unit.M else MeasureValue.Unit.KM
        }
    }

    /**
     * Picks the area unit that best fits the given value.
     *
     * @param squareMeters Area in square meters.
     * @param system Unit system.
     * @return Suitable area unit.
     */
    private fun getAreaUnit(squareMeters: Double, system: Int): MeasureValue.Unit {
        return if (system == 2) {
            // 4046.8564224 m² is one acre and 2.589988E06 m² is one square mile. Metric and
            // nautical areas switch to square kilometres at 1E06 m² and never pick hectares on
            // their own.
            if (squareMeters < 4046.8564224) MeasureValue.Unit.AREA_SQUAREFOOT
            else if (squareMeters > 2.589988E06) MeasureValue.Unit.AREA_SQUAREMILE
            else MeasureValue.Unit.AREA_ACRE
        } else {
            if (squareMeters < 1E06) MeasureValue.Unit.AREA_QM else MeasureValue.Unit.AREA_QKM
        }
    }

    /**
     * Converts a distance in meters into the unit and formatted string.
     * Shared by the formatDistance*() variants.
     *
     * @param meter Distance in meters.
     * @param settings Desired unit settings.
     * @param unitValue Reusable [MeasureValue] holder.
     * @return The converted distance.
     */
    fun convertDistance(meter: Double, settings: UnitSettings?, unitValue: MeasureValue?): MeasureValue {
        // The defaults are copied into sharedSettings so that filling in the unit below never
        // writes into defaultSettings. The default therefore keeps choosing a unit per value.
        val unitSettings = settings ?: sharedSettings.copyFrom(defaultSettings)
        val u = unitValue ?: MeasureValue()

        // If unit is not set then the value will determine its own unit
        if (unitSettings.unit == null) {
            unitSettings.unit = getDistanceUnit(meter, unitSettings.system)
        }

        // Nautical always shows nautical miles, whatever unit is set.
        return when (unitSettings.system) {
            3 -> {
                val valueInNautical = meter * 0.0005399568034557236 // nautical mile
                // Precise shows up to two decimals without trailing zeros ("1.5"). Otherwise
                // exactly two are always shown ("1.50").
                val fmt = if (unitSettings.precise) FMT_UP_TO_TWO else FMT_TWO
                u.withValue(MeasureValue.Unit.NAUTICAL_MILE, fmt.format(valueInNautical))
            }
            2 -> {
                if (unitSettings.unit == MeasureValue.Unit.FOOT) {
                    u.withValue(MeasureValue.Unit.FOOT, FMT_UP_TO_TWO.format(meter / 0.3048))
                } else if (unitSettings.unit == MeasureValue.Unit.YARD) {
                    u.withValue(MeasureValue.Unit.YARD, FMT_UP_TO_TWO.format(meter / 0.914398416))
                } else { // Everything else just mile
                    val valueInMile = meter / 1609.344 // mile
                    val fmt = if (unitSettings.precise) FMT_UP_TO_TWO else FMT_TWO
                    u.withValue(MeasureValue.Unit.MILE, fmt.format(valueInMile))
                }
            }
            else -> {
                if (unitSettings.unit == MeasureValue.Unit.KM) {
                    val valueInKm = meter / 1000.0 //km
                    val fmt = if (unitSettings.precise) FMT_UP_TO_TWO else FMT_TWO
                    u.withValue(MeasureValue.Unit.KM, fmt.format(valueInKm))
                } else {
                    u.withValue(MeasureValue.Unit.M, FMT_INT_OPTIONAL.format(meter))
                }
            }
        }
    }

    /**
     * Normalizes degrees into the 0-360 range.
     *
     * @param degrees Raw degree value.
     * @return Normalized degrees.
     */
    private fun normalizeDegrees(degrees: Float): Float {
        // Only values above 360 are wrapped, so 360 itself stays 360 and 720 becomes 0. Negative
        // values get whole turns added, e.g. -30 becomes 330 and -360 becomes 360.
        var bearing = degrees
        if (bearing > 360F) {
            bearing %= 360
        } else if (bearing < 0) {
            bearing += ((-bearing).toInt() / 360 + 1) * 360
        }
        return bearing
    }

    /**
     * Rounds to two decimals and formats the value with fixed decimal places.
     *
     * @param number Numeric value.
     * @param useTwoDecimals Whether to use two decimal places.
     * @return Formatted value as `String`.
     */
    private fun convertDecimals(number: Double, useTwoDecimals: Boolean): String {
        // The value is rounded to hundredths before formatting. The width-7 padding from "%7.2f"
        // is then trimmed away. String.format uses the default locale, so the decimal separator
        // follows the device.
        val value = (number * 100).roundToLong() / 100.0
        return if (useTwoDecimals) "%7.2f".format(value).trim() else "%7.0f".format(value).trim()
    }



    // =========================================================    // === FORMAT (public formatters returning formatted strings) =====
    // =========================================================
    /**
     * Formats an acceleration value.
     *
     * @param value Acceleration.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return MeasureValue containing the formatted acceleration.
     */
    fun formatAcceleration(value: Float, reusableUnit: MeasureValue?): MeasureValue {
        val unit = reusableUnit ?: MeasureValue()
        return unit.withValue(MeasureValue.Unit.ACCELERATIONS, FMT_TWO.format(value.toDouble()))
    }

    /**
     * Formats a distance in meters to the most suitable unit string.
     *
     * @param meter Distance in meters.
     * @return MeasureValue object containing unit and value.
     */
    fun formatDistance(meter: Double, realUnit: MeasureValue?): MeasureValue {
        return formatDistance(meter, false, realUnit)
    }

    /**
     * Formats distance in meters using the current unit system and given precision.
     *
     * @param meter Distance in meters.
     * @param precise Whether to use precise formatting.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return MeasureValue containing unit type and formatted value
     */
    fun formatDistance(meter: Double, precise: Boolean, reusableUnit: MeasureValue?): MeasureValue {
        val unitType = getDistanceUnit(meter, currentUnitType)

        // All three fields are overwritten, so no unit or precision from an earlier caller of
        // sharedSettings carries over. The unit is always chosen from the value here.
        sharedSettings.unit = unitType
        sharedSettings.system = currentUnitType
        sharedSettings.precise = precise

        return convertDistance(meter, sharedSettings, reusableUnit)
    }

    /**
     * Formats a height or length in meters as meters or feet.
     *
     * @param meter Value in meters.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return MeasureValue containing the formatted value.
     */
    fun formatMeters(meter: Double, reusableUnit: MeasureValue?): MeasureValue {
        val unit = reusableUnit ?: MeasureValue()
        var value = meter
        val unitType: MeasureValue.Unit
        // Nautical also shows heights in feet, since it is grouped with imperial here.
        if (currentUnitType == 2 || currentUnitType == 3) {
            unitType = MeasureValue.Unit.FOOT
            value /= 0.3048
        } else {
            unitType = MeasureValue.Unit.M
        }
        return unit.withValue(unitType, FMT_INT_OPTIONAL.format(value))
    }

    /**
     * Formats speed in m/s to display units.
     *
     * @param meterPerSecond Speed in meters per second.
     * @return Pre-allocated MeasureValue.
     */
    fun formatSpeed(meterPerSecond: Double, reusableUnit: MeasureValue?): MeasureValue {
        return formatSpeed(meterPerSecond, false, false, reusableUnit)
    }

    /**
     * Formats speed in m/s to display units with full control over formatting.
     *
     * @param meterPerSecond Speed in meters per second.
     * @param useIntegerFormat Whether to use integer formatting.
     * @param useOneDecimal Whether to round speed to one decimal first.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return Pre-allocated MeasureValue.
     */
    fun formatSpeed(meterPerSecond: Double, useIntegerFormat: Boolean, useOneDecimal: Boolean, reusableUnit: MeasureValue?): MeasureValue {
        val unit = reusableUnit ?: MeasureValue()
        var nativeSpeed = convertSpeed(meterPerSecond)
        val unitType = when (currentUnitType) {
            2 -> MeasureValue.Unit.MPH
            3 -> MeasureValue.Unit.KNOTS
            else -> MeasureValue.Unit.KMH
        }

        // Rounding to tenths happens before formatting, so the formatter sees the already rounded
        // value.
        if (useOneDecimal)
            nativeSpeed = (nativeSpeed * 10).roundToLong() / 10.0

        val formatted = if (useIntegerFormat) {
            FMT_INT.format(nativeSpeed)
        } else {
            FMT_ONE.format(nativeSpeed)
        }
        return unit.withValue(unitType, formatted)
    }

    /**
     * Formats speed in m/s to display units with control over formatting.
     *
     * @param meterPerSecond Speed in meters per second.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return MeasureValue containing speed in native speed units.
     */
    fun formatSpeed(meterPerSecond: Double, useIntegerFormat: Boolean, reusableUnit: MeasureValue?): MeasureValue {
        return formatSpeed(meterPerSecond, useIntegerFormat, false, reusableUnit)
    }

    /**
     * Formats an elapsed duration as "Xh Ym Zs" text.
     *
     * @param timeMs Elapsed time in milliseconds.
     * @return Formatted duration string.
     */
    fun formatElapsedTime(timeMs: Long): String {
        // For example, 3,725,000 ms gives 3725 s, which becomes 1 h, 2 m and 5 s, shown as "1h 2m
        // 5s". Zero hours and minutes are left out, but seconds are always shown.
        var sec: Long = timeMs / 1000
        val h = (sec / 3600).toInt()
        sec -= (h * 3600).toLong()
        val m = (sec / 60).toInt()
        sec -= (m * 60).toLong()
        val stb = StringBuilder()
        if (h > 0) stb.append(h).append("h ")
        if (m > 0) stb.append(m).append("m ")
        stb.append(sec).append("s")
        return stb.toString()
    }

    /**
     * Formats an elapsed duration as a MeasureValue.
     *
     * @param timeMs Elapsed time in milliseconds.
     * @param elapsedUnit Reusable MeasureValue to store result.
     * @return MeasureValue containing formatted elapsed time.
     */
    fun formatElapsedTime(timeMs: Long, elapsedUnit: MeasureValue?): MeasureValue {
        val unit = elapsedUnit ?: MeasureValue()
        var sec: Long = timeMs / 1000

        val h = (sec / 3600).toInt()
        sec -= (h * 3600).toLong()

        val m = (sec / 60).toInt()
        sec -= (m * 60).toLong()

        val stb = StringBuilder()
        // For example, 3,725,000 ms shows "1:02:05" and 65,000 ms shows "01:05". The hours field
        // is left out under one hour.
        if (h > 0) stb.append(FMT_HOURS.format(h)).append(":")
        stb.append(FMT_TWO_DIGITS.format(m)).append(":").append(FMT_TWO_DIGITS.format(sec))

        val timeUnit = if (h > 0) MeasureValue.Unit.TIME_DURATION_HH_MM_SS else MeasureValue.Unit.TIME_DURATION_MM_SS
        unit.withValue(timeUnit, stb.toString())
        return unit
    }

    /**
     * Formats a duration in milliseconds to DD:HH, HH:MM or MM:SS format.
     *
     * @param sinceMilliseconds Duration in milliseconds.
     * @param tmpUnit Temporary unit to reuse.
     * @return MeasureValue with formatted duration.
     */
    fun formatDuration(sinceMilliseconds: Long, tmpUnit: MeasureValue?): MeasureValue {
        val formatted = tmpUnit ?: MeasureValue()
        var ms = sinceMilliseconds
        // The day constant 86,400,000 fits in an Int, and it is multiplied by a Long so the
        // subtraction cannot overflow.
        val days = (ms / (1000 * 60 * 60 * 24)).toInt()
        ms -= 1000 * 60 * 60 * 24 * days.toLong()

        val hours = (ms / (1000 * 60 * 60)).toInt()
        ms -= 1000 * 60 * 60 * hours.toLong()

        val minutes = (ms / (1000 * 60)).toInt()
        ms -= 1000 * 60 * minutes
        val seconds = (ms / 1000).toInt()

        // Only the two largest non-zero fields are shown. For example, 90,061,000 ms (1 d 1 h 1 m
        // 1 s) gives "01:01", and the seconds are dropped.
        if (days > 0) {
            val sb = StringBuilder().append(FMT_TWO_DIGITS.format(days)).append(":")
                .append(FMT_TWO_DIGITS.format(hours))
            formatted.withValue(MeasureValue.Unit.TIME_DURATION_DD_HH, sb.toString())
        } else if (hours > 0) {
            val sb = StringBuilder().append(FMT_TWO_DIGITS.format(hours)).append(":")
                .append(FMT_TWO_DIGITS.format(minutes))
            formatted.withValue(MeasureValue.Unit.TIME_DURATION_HH_MM, sb.toString())
        } else {
            val sb = StringBuilder().append(FMT_TWO_DIGITS.format(minutes)).append(":")
                .append(FMT_TWO_DIGITS.format(seconds))
            formatted.withValue(MeasureValue.Unit.TIME_DURATION_MM_SS, sb.toString())
        }
        return formatted
    }

    /**
     * Formats a distance as a "±N" plus-minus string in the current unit.
     * Only the imperial result is written into the reusable unit.
     *
     * @param meter Error margin in meters.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return MeasureValue containing formatted plus-minus string.
     */
    fun formatPlusMinus(meter: Float, reusableUnit: MeasureValue?): MeasureValue {
        val unit = reusableUnit ?: MeasureValue()

        val stb = StringBuilder().append('±')
        // Nautical falls into the metric branch and shows metres.
        return when (currentUnitType) {
            2 -> unit.withValue(MeasureValue.Unit.FOOT, stb.append(FMT_INT_OPTIONAL.format(meter / 0.3048)).toString())
            else -> MeasureValue(MeasureValue.Unit.M, stb.append(FMT_INT_OPTIONAL.format(meter.toDouble())).toString())
        }
    }

    /**
     * Formats an area value in metric or imperial area units.
     *
     * @param areaInSquareMeters Area in square meters.
     * @return MeasureValue with formatted area.
     */
    fun formatArea(areaInSquareMeters: Double, settings: UnitSettings?, unitValue: MeasureValue): MeasureValue {
        val unitSettings = settings ?: sharedSettings.copyFrom(defaultSettings)

        if (unitSettings.unit == null) {
            unitSettings.unit = getAreaUnit(areaInSquareMeters, unitSettings.system)
        }

        // Only imperial uses the acre and square-mile units. Nautical takes the metric branch
        // below.
        if (unitSettings.system == 2) {
            var areaUnit: MeasureValue.Unit
            var denom: Double

            if (unitSettings.unit == MeasureValue.Unit.AREA_SQUAREFOOT) {
                areaUnit = MeasureValue.Unit.AREA_SQUAREFOOT
                denom = 0.09290304
            } else if (unitSettings.unit == MeasureValue.Unit.AREA_ACRE) {
                areaUnit = MeasureValue.Unit.AREA_ACRE
                denom = 4046.85642240
            } else {
                areaUnit = MeasureValue.Unit.AREA_SQUAREMILE
                denom = 2589988.0
            }
            return unitValue.withValue(areaUnit, FMT_UP_TO_TWO.format(areaInSquareMeters / denom))
        }

        var area: Double = areaInSquareMeters
        // Any unit other than HECTAR or QKM, including a distance unit, is shown as square metres.
        val areaUnit: MeasureValue.Unit = when (unitSettings.unit) {
            MeasureValue.Unit.AREA_HECTAR -> {
                area /= 10000
                MeasureValue.Unit.AREA_HECTAR
            }
            MeasureValue.Unit.AREA_QKM -> {
                area /= 1000000
                MeasureValue.Unit.AREA_QKM
            }
            else -> MeasureValue.Unit.AREA_QM
        }
        return unitValue.withValue(areaUnit, FMT_UP_TO_TWO.format(area))
    }

    /**
     * Formats a distance like [convertDistance], but shows plain metres
     * with one decimal in the metric system when not precise.
     *
     * @param meter Distance in meters.
     * @param settings Unit settings for formatting.
     * @param reusableUnit Pre-allocated unit to reuse.
     * @return Pre-allocated MeasureValue with formatted distance.
     */
    fun formatDistanceMetric(meter: Double, settings: UnitSettings?, reusableUnit: MeasureValue?): MeasureValue {
        val unitSettings = settings ?: sharedSettings.copyFrom(defaultSettings)
        val unit = reusableUnit ?: MeasureValue()

        // This must run before the check below, because it fills in unitSettings.unit when it is
        // null. Only after that can a short metric distance be seen as M.
        convertDistance(meter, unitSettings, unit)

        if (unitSettings.system == 1 && (unitSettings.unit == MeasureValue.Unit.M && !unitSettings.precise))
            // This replaces the whole-metre text with one decimal, e.g. 12.34 m shows "12.3"
            // instead of "12". Precise settings keep the whole-metre form.
            unit.withValue(MeasureValue.Unit.M, FMT_UP_TO_ONE.format(meter))

        return unit
    }





    /**
     * Formats bearing degrees or mils based on current compass unit mode.
     *
     * @param bearingDegrees Bearing in degrees (0-360).
     * @param reusableUnit Pre-allocated unit to reuse.
     * @param modeOverride Compass unit mode, or -1 to use current default.
     * @return Pre-allocated MeasureValue with formatted bearing.
     */
    fun formatBearing(bearingDegrees: Float, reusableUnit: MeasureValue?, modeOverride: Int = -1): MeasureValue {
        val mode = if (modeOverride == -1) currentCompassMode else modeOverride
        val unit = reusableUnit ?: MeasureValue()

        val targetDegrees = normalizeDegrees(bearingDegrees)

        // Any mode other than 11 shows degrees. For example, 90 degrees gives 1600 mils, and 360
        // (left as is by normalizing) gives 6400.
        return if (mode == 11) {
            // NATO mils: 6400 per full circle
            unit.withValue(MeasureValue.Unit.MILS_NATO_6400, FMT_MILS.format(targetDegrees * (6400.0 / 360.0)))
        } else {
            unit.withValue(MeasureValue.Unit.DEGREES, FMT_DEGREES.format(targetDegrees))
        }
    }

    /**
     * Gets a compass direction string for the given bearing.
     *
     * @param degrees Bearing in degrees.
     * @return One of the 16 compass points (N, NNE, NE, ... NNW).
     */
    fun formatCompassDirection(degrees: Float): String {
        // The index is ceil((d - 11.25) / 22.5), so each point covers 22.5 degrees centred on its
        // heading. 0 gives 0 (N), 11.3 gives 1 (NNE), and 350 gives 16, which falls outside 1..15
        // and maps back to "N" together with index 0.
        val idx: Int = ceil((MathUtils.wrap(degrees, 360) - 11.25) / 22.5F).toInt()
        return when (idx) {
            in 1..15 -> compassPoints[idx]
            else -> "N"
        }
    }

    /**
     * Formats normalized degrees as a whole number string.
     *
     * @param degrees [Float] degrees.
     * @return Formatted degrees string.
     */
    fun formatDegrees(degrees: Float): String {
        return FMT_DEGREES.format(normalizeDegrees(degrees).toDouble())
    }

    /**
     * Formats a bit rate value with appropriate unit (bps, kbps, mbps, gbps).
     *
     * @param bitRate Bit rate in bits per second.
     * @param rateUnit Reusable MeasureValue to store result.
     * @return MeasureValue containing formatted bit rate.
     */
    fun formatBitRate(bitRate: Double, rateUnit: MeasureValue?): MeasureValue {
        val unit = rateUnit ?: MeasureValue()
        // Integer division of the decimal exponent by 3 picks the step. 999 gives 0 (bps), 1500
        // gives 1 (kbps, shown as "1.5"), and anything from 10^9 up stays in gbps. Inputs below 1
        // truncate to 0 and stay in bps.
        val power = (log10(bitRate) / 3).toInt().coerceAtLeast(0)
        var br = bitRate

        val (brUnit, divisor) = when (power) {
            0 -> MeasureValue.Unit.BPS to 1
            1 -> MeasureValue.Unit.KBPS to 1000
            2 -> MeasureValue.Unit.MBPS to 1000 * 1000
            else -> MeasureValue.Unit.GBPS to  1000 * 1000 * 1000
        }
        br /= divisor

        unit.withValue(brUnit, FMT_ONE.format(br))
        return unit
    }

    /**
     * Formats a byte count with appropriate unit (B, KB, MB, GB, TB, PB).
     *
     * @param numBytes Size in bytes.
     * @param reuse Reusable MeasureValue to store result.
     * @return MeasureValue containing the formatted byte count.
     */
    fun formatByteCount(numBytes: Long, reuse: MeasureValue = MeasureValue()): MeasureValue {
        var bytes = numBytes
        val units = 1024L

        // Find the highest appropriate unit
        var unitIndex = 0
        // The loop only counts how many 1024 steps fit. The shown value is recomputed below from
        // the untouched numBytes, so the fraction is kept, e.g. 1536 gives index 1 and 1.5 KB.
        // Zero and negative counts never enter the loop and print as plain bytes.
        while (unitIndex < 6 && bytes >= units) {
            bytes /= units
            unitIndex++
        }

        val (byteUnit, value) = when (unitIndex) {
            0 -> MeasureValue.Unit.BYTES to numBytes.toString()
            // Kilobytes use whole numbers and larger units use two decimals. For example,
            // 5,242,880 bytes gives "5.00" MB.
            1 -> MeasureValue.Unit.KILOBYTES to convertDecimals(numBytes / 1024.0, false)
            2 -> MeasureValue.Unit.MEGABYTES to convertDecimals(numBytes / units.toDouble().pow(2), true)
            3 -> MeasureValue.Unit.GIGABYTES to convertDecimals(numBytes / units.toDouble().pow(3), true)
            4 -> MeasureValue.Unit.TERABYTES to convertDecimals(numBytes / units.toDouble().pow(4), true)
            else -> MeasureValue.Unit.PETABYTES to convertDecimals(numBytes / units.toDouble().pow(unitIndex), true)
        }

        reuse.withValue(byteUnit, value)
        return reuse
    }

    /**
     * Formats a byte count to a human-readable string.
     */
    fun formatByteCount(ctx: Context, numBytes: Long): String {
        return formatByteCount(numBytes).formatWithValue(ctx)
    }

    /**
     * Formats file size in bytes to a human-readable string.
     */
    fun formatFileSize(ctx: Context, f: File): String {
        // File.length() is 0 for a file that does not exist, so such a file formats as a zero byte
        // count.
        return formatByteCount(ctx, f.length())
    }

    /**
     * Formats a time value as HH:MM string.
     *
     * @param atTimeMS Time in milliseconds since epoch.
     * @param reusableMoment MeasureValue to store result.
     * @return MeasureValue with the formatted time.
     */
    fun formatTime(atTimeMS: Long, reusableMoment: MeasureValue?): MeasureValue {
        val moment = reusableMoment ?: MeasureValue()
        // The shared Date is set in place before every format call.
        dateTmp.time = atTimeMS
        val dateStr: String = timeFormat.format(dateTmp)
        moment.withValue(MeasureValue.Unit.TIME_MOMENT_HH_MM, dateStr)
        return moment
    }

    /** The distance in the unit that suits its size (the route list's rows). */
    fun formatDistanceAuto(meter: Double, reusableUnit: MeasureValue?): MeasureValue = formatDistance(meter, reusableUnit)

    /**
     * A climb rate given in m/s as metres (imperial: feet) per minute, e.g. 0.5 m/s gives
     * "30" m/min. The reusable unit keeps no custom name, so a new value is returned.
     */
    fun formatVerticalSpeed(meterPerSecond: Float, reusableUnit: MeasureValue?): MeasureValue {
        val perMinute = meterPerSecond * 60.0
        return if (currentUnitType == 2) MeasureValue(MeasureValue.Unit.CUSTOM, "ft/min", FMT_INT.format(perMinute / 0.3048))
        else MeasureValue(MeasureValue.Unit.CUSTOM, "m/min", FMT_INT.format(perMinute))
    }

    /** A slope given in percent, e.g. 5.25 gives "5.3 %". */
    fun formatSlope(percent: Float): String = FMT_ONE.format(percent.toDouble()) + " %"

    /** A slope given in percent as its angle, e.g. 100 % gives "45°". */
    fun formatSlopeAngle(percent: Float): String =
        FMT_INT.format(Math.toDegrees(kotlin.math.atan(percent / 100.0))) + "°"
}

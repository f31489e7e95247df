package app.geo

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.floor

/**
 * A UTM coordinate: zone number, latitude band letter, easting and northing in metres. Its text
 * is "32U 448251m 5411932m": zone, band, then the values rounded as set, each followed by the
 * unit, groups split by the separator.
 */
open class CoordinateBase {

    enum class CoordinateRounding { none, floor, round }

    private var zone = 0
    private var band: String? = null
    private var easting = 0.0
    private var northing = 0.0

    private var separator: String? = " "
    private var unit = "m"
    private var rounding = CoordinateRounding.floor

    private val zoneFormat = DecimalFormat("00", DecimalFormatSymbols(Locale.US))
    private val valueFormat = DecimalFormat("0", DecimalFormatSymbols(Locale.US))

    fun set(zone: Int, band: String, easting: Double, northing: Double) {
        this.zone = zone
        this.band = band
        this.easting = easting
        this.northing = northing
    }

    fun update(zone: Int, band: String, easting: Double, northing: Double) = set(zone, band, easting, northing)

    fun zone(): Int = zone
    fun band(): String? = band
    fun easting(): Double = easting
    fun northing(): Double = northing

    fun getZone(): Int = zone
    fun getLatitudeBand(): String? = band
    fun getEasting(): Double = easting
    fun getNorthing(): Double = northing

    fun getSeparator(): String? = separator
    fun setSeparator(separator: String?) {
        this.separator = separator
    }

    fun setUnit(unit: String) {
        this.unit = unit
    }

    fun setRounding(rounding: CoordinateRounding) {
        this.rounding = rounding
    }

    fun getZoneFormat(): DecimalFormat = zoneFormat

    fun applyRounding(value: Double): Double = when (rounding) {
        CoordinateRounding.none -> value
        CoordinateRounding.floor -> floor(value)
        CoordinateRounding.round -> Math.round(value).toDouble()
    }

    /** The value rounded as set, as whole metres without grouping, e.g. "448251". */
    fun formatValue(value: Double): String = valueFormat.format(applyRounding(value))

    override fun toString(): String {
        val sep = separator ?: ""
        return zoneFormat.format(zone) + (band ?: "") + sep + formatValue(easting) + unit + sep + formatValue(northing) + unit
    }
}

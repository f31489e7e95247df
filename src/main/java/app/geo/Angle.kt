package app.geo

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * An angle in decimal degrees, split into degrees, minutes and seconds for display and read back
 * from such text. The sign belongs to the whole angle.
 */
class Angle(private var value: Double) {

    /** Degrees (the sign of the angle), minutes and seconds. */
    constructor(degrees: Int, minutes: Double, seconds: Double) :
        this(sign(degrees) * (abs(degrees) + minutes / 60.0 + seconds / 3600.0))

    /** How the minutes part of [getMinutes] is given. */
    enum class Format { DEGMIN, DEGMINSEC }

    /** Text forms: degrees with decimal minutes, or degrees, minutes and seconds with fixed widths. */
    enum class AngleFormat { DEGMIN, DEGMINSEC_STEADY_LENGTH }

    fun setValue(degrees: Double) {
        value = degrees
    }

    fun setDegrees(degrees: Double) = setValue(degrees)

    fun toDecimal(): Double = value

    /** Whole degrees, with the sign of the angle. */
    fun getDegrees(): Int = value.toInt()

    /** Minutes of the absolute value: decimal minutes for DEGMIN, whole minutes for DEGMINSEC. */
    fun getMinutes(format: Format): String = when (format) {
        Format.DEGMIN -> fmt("0.###").format(decimalMinutes())
        Format.DEGMINSEC -> wholeMinutes().toString()
    }

    /** Seconds of the absolute value, with up to two decimals. */
    fun getSeconds(): String = fmt("0.##").format(seconds())

    /** e.g. "-50°06.735'" for DEGMIN, "-050°06'44.10\"" for DEGMINSEC_STEADY_LENGTH. */
    fun format(format: AngleFormat): String {
        val sign = if (value < 0) "-" else ""
        return when (format) {
            AngleFormat.DEGMIN -> {
                val m = Math.round(abs(value) * 60000.0)
                sign + m / 60000 + "\u00B0" + fmt("00.000").format((m % 60000) / 1000.0) + "'"
            }
            AngleFormat.DEGMINSEC_STEADY_LENGTH -> {
                val c = Math.round(abs(value) * 360000.0)
                sign + fmt("000").format(c / 360000) + "\u00B0" +
                    fmt("00").format(c / 6000 % 60) + "'" + fmt("00.00").format((c % 6000) / 100.0) + "\""
            }
        }
    }

    fun formatDegrees(format: AngleFormat): String = format(format)

    private fun decimalMinutes(): Double = (abs(value) - abs(value).toInt()) * 60.0

    private fun wholeMinutes(): Int = decimalMinutes().toInt()

    private fun seconds(): Double = (decimalMinutes() - wholeMinutes()) * 60.0

    companion object {
        private fun sign(degrees: Int): Double = if (degrees < 0) -1.0 else 1.0

        private fun fmt(pattern: String) = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))

        private val formatted = Regex(
            "^\\s*([+-])?\\s*(\\d+(?:[.,]\\d+)?)\\s*[°d\\s]\\s*(?:(\\d+(?:[.,]\\d+)?)\\s*['m\\u2032]?\\s*)?" +
                "(?:(\\d+(?:[.,]\\d+)?)\\s*(?:\"|''|s|\\u2033)?\\s*)?([NSEWnsew])?\\s*$"
        )

        /** A plain decimal number of degrees, e.g. "-50.1123"; throws NumberFormatException. */
        @JvmStatic
        fun parseDecimal(s: String): Angle = Angle(s.trim().replace(',', '.').toDouble())

        /**
         * Degrees with minutes and seconds, e.g. "50°06'44.1\"N", "50 6.735 S" or "-50°6'";
         * S and W make the angle negative. Throws NumberFormatException for other text.
         */
        @JvmStatic
        fun parseFormatted(s: String): Angle {
            val m = formatted.matchEntire(s) ?: throw NumberFormatException("not an angle: $s")
            val deg = m.groupValues[2].replace(',', '.').toDouble()
            val min = m.groupValues[3].takeIf { it.isNotEmpty() }?.replace(',', '.')?.toDouble() ?: 0.0
            val sec = m.groupValues[4].takeIf { it.isNotEmpty() }?.replace(',', '.')?.toDouble() ?: 0.0
            if (min >= 60.0 || sec >= 60.0) throw NumberFormatException("not an angle: $s")
            val negative = m.groupValues[1] == "-" || m.groupValues[5].uppercase() in setOf("S", "W")
            val v = deg + min / 60.0 + sec / 3600.0
            return Angle(if (negative) -v else v)
        }
    }
}

/*
 * Converts between latitude/longitude and MGRS grid text, with UtmConverter doing the projection
 * work in both directions. When parsing, parseMgrsInto checks the text against the regex and
 * rebuilds it as a compact string with ten digits. mgrsToUtm then tokenizes that string with
 * parseMgrs, and calls applyZone and selectBand to fill instance fields that it reads right away.
 * It turns the 100 km square letters into a "zone band easting northing" string, which
 * UtmConverter.parseUtm writes into the GeoPoint. When formatting, the latitude/longitude is
 * projected into a reused buffer and a reused MgrsCoordinate builds the text. Because of this
 * shared state, calls on one instance must not interleave.
 */
package app.geo

import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.pow
import sensors.GeoPoint

class MgrsConverter : PointNamer() {

    /**
     * Letter indices are positions in the A-Z alphabet (0-25), the offsets are metres inside the
     * 100 km square, and precision is the number of digits given per axis.
     */
    private class ParsedMgrs(val zoneNumber: Int, val bandIndex: Int, val columnIndex: Int, val rowIndex: Int, val eastingOffset: Double, val northingOffset: Double, val precision: Int) {
        override fun toString(): String {
            return "MGRS: " + zoneNumber + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[bandIndex] + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[columnIndex] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[rowIndex] + " " + eastingOffset + " " + northingOffset + " (" + precision + ")"
        }
    }

    private object MgrsPatterns {
        /**
         * Accepts one or two zone digits, a band letter A-X, two square letters and one or two
         * digit groups of up to ten digits, with optional spaces between parts and in any letter
         * case. It is compiled once, on first use.
         */
        private val patternLazy = lazy { Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([A-Z]{1}) *([A-Z]{1}) *([0-9]{1,10})(?: *([0-9]{1,10}))?", Pattern.CASE_INSENSITIVE) }

        fun getPattern(): Pattern {
            return patternLazy.value
        }
    }
    /**
     * Inclusive range of column-letter indices allowed for the current zone, set by applyZone.
     */
    private var setColumnStart = 0L
    private var setColumnEnd = 0L
    /**
     * Set by applyZone and subtracted from the row-derived northing in mgrsToUtm.
     */
    private var falseNorthing = 0.0
    /**
     * Both set by selectBand from the band's table row. mgrsToUtm compares against the minimum and
     * adds the shift.
     */
    private var bandNorthingMin = 0.0
    private var bandNorthingShift = 0.0
    /**
     * Compared by name in applyZone. setDatum overwrites it only when its checks pass.
     */
    private var gridDatum = "WE"
    /**
     * Pads whole metres to at least five digits, so each axis always fills a fixed width in the
     * rebuilt string.
     */
    private val digitFormat = DecimalFormat("00000")
    private val utmConverter = UtmConverter()
    /**
     * Reused across formatMgrs calls instead of being allocated each time.
     */
    private val eastNorthBuffer = DoubleArray(2)
    private val resultBuilder = MgrsCoordinate()

    // Band rows: column 0 = band letter index, column 1 = minimum northing,
    // column 2 = north latitude, column 3 = south latitude, column 4 = northing offset
    private val bandTable = arrayOf(
        doubleArrayOf(2.0, 1100000.0, -72.0, -80.5, 0.0),
        doubleArrayOf(3.0, 2000000.0, -64.0, -72.0, 2000000.0),
        doubleArrayOf(4.0, 2800000.0, -56.0, -64.0, 2000000.0),
        doubleArrayOf(5.0, 3700000.0, -48.0, -56.0, 2000000.0),
        doubleArrayOf(6.0, 4600000.0, -40.0, -48.0, 4000000.0),
        doubleArrayOf(7.0, 5500000.0, -32.0, -40.0, 4000000.0),
        doubleArrayOf(9.0, 6400000.0, -24.0, -32.0, 6000000.0),
        doubleArrayOf(10.0, 7300000.0, -16.0, -24.0, 6000000.0),
        doubleArrayOf(11.0, 8200000.0, -8.0, -16.0, 8000000.0),
        doubleArrayOf(12.0, 9100000.0, 0.0, -8.0, 8000000.0),
        doubleArrayOf(13.0, 0.0, 8.0, 0.0, 0.0),
        doubleArrayOf(15.0, 800000.0, 16.0, 8.0, 0.0),
        doubleArrayOf(16.0, 1700000.0, 24.0, 16.0, 0.0),
        doubleArrayOf(17.0, 2600000.0, 32.0, 24.0, 2000000.0),
        doubleArrayOf(18.0, 3500000.0, 40.0, 32.0, 2000000.0),
        doubleArrayOf(19.0, 4400000.0, 48.0, 40.0, 4000000.0),
        doubleArrayOf(20.0, 5300000.0, 56.0, 48.0, 4000000.0),
        doubleArrayOf(21.0, 6200000.0, 64.0, 56.0, 6000000.0),
        doubleArrayOf(22.0, 7000000.0, 72.0, 64.0, 6000000.0),
        doubleArrayOf(23.0, 7900000.0, 84.5, 72.0, 6000000.0)
    )

    /**
     * Takes zone mod 6 into the range 1..6 to choose the column-letter set and the false northing.
     * Sets 1/4 allow A-H (0-7), 2/5 allow J-R (9-17), and 3/6 allow S-Z (18-25). For grid names
     * other than the four listed, even sets get 500000 and odd sets get 0. Otherwise odd sets get
     * 1000000 and even sets get 1500000. Example: zone 32 gives 32 % 6 = 2, so columns are J-R and
     * the false northing is 500000.
     */
    private fun applyZone(zone: Long) {
        var columnOffset = zone % 6
        if (columnOffset == 0L) {
            columnOffset = 6L
        }
        val isUtmGrid = gridDatum != "CC" && gridDatum != "CD" && gridDatum != "BR" && gridDatum != "BN"
        val offset = if (isUtmGrid) 1L else 0L
        when (columnOffset) {
            1L, 4L -> {
                setColumnStart = 0L
                setColumnEnd = 7L
            }
            2L, 5L -> {
                setColumnStart = 9L
                setColumnEnd = 17L
            }
            3L, 6L -> {
                setColumnStart = 18L
                setColumnEnd = 25L
            }
        }
        falseNorthing = if (offset == 1L) {
            if (columnOffset % 2 == 0L) {
                500000.0
            } else {
                0.0
            }
        } else {
            if (columnOffset % 2 != 0L) {
                1000000.0
            } else {
                1500000.0
            }
        }
    }

    /**
     * Maps a band letter index to a bandTable row, skipping I (8) and O (14). It returns 0 after
     * storing the row's minimum and shift. It returns 4 for A, B, I, O, Y and Z and leaves the
     * fields unchanged in that case. Example: U is index 20, which maps to row 16, giving minimum
     * 5300000 and shift 4000000.
     */
    private fun selectBand(bandIndex: Int): Long {
        if (bandIndex >= 2 && bandIndex <= 7) {
            // Bands C-H: table rows 0-5
            bandNorthingMin = bandTable[bandIndex - 2][1]
            bandNorthingShift = bandTable[bandIndex - 2][4]
            return 0L
        }
        if (bandIndex >= 9 && bandIndex <= 13) {
            // Bands J-N, skipping I: table rows 6-10
            bandNorthingMin = bandTable[bandIndex - 3][1]
            bandNorthingShift = bandTable[bandIndex - 3][4]
            return 0L
        }
        if (bandIndex < 15 || bandIndex >= 24) {
            return 4L
        }
        // Bands P-X, skipping O: table rows 11-19
        bandNorthingMin = bandTable[bandIndex - 4][1]
        bandNorthingShift = bandTable[bandIndex - 4][4]
        return 0L
    }

    companion object {
        private val patterns = MgrsPatterns

        /**
         * Scanner that works separately from the regex. It allows leading spaces only, then zone
         * digits, exactly three letters, and an even count of up to ten digits split into halves.
         * Every failure sets bit 4, and a non-zero bitFlags gives null.
         */
        private fun parseMgrs(s: String): ParsedMgrs? {
            var pos = 0
            val values = IntArray(3)
            (0 until s.length).takeWhile { s[it] == ' ' }.forEach { pos = it + 1 }
            val zoneStart = pos
            while (pos < s.length && Character.isDigit(s[pos])) {
                pos++
            }
            var bitFlags = 0L
            val numDigits = pos - zoneStart
            var zoneNumber = 0
            if (numDigits > 2) {
                // more than two zone digits is not flagged; the zone stays 0
                bitFlags = 0L
            } else if (numDigits > 0) {
                zoneNumber = s.substring(zoneStart, pos).toInt()
                if (zoneNumber < 1 || zoneNumber > 60) {
                    bitFlags = bitFlags or 4
                }
            } else {
                bitFlags = bitFlags or 4
            }
            val lettersStart = pos
            while (pos < s.length && Character.isLetter(s[pos])) {
                pos++
            }
            if (pos - lettersStart == 3) {
                values[0] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(s[lettersStart]))
                if (values[0] == 8 || values[0] == 14) {
                    bitFlags = bitFlags or 4
                }
                values[1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(s[lettersStart + 1]))
                if (values[1] == 8 || values[1] == 14) {
                    bitFlags = bitFlags or 4
                }
                values[2] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(s[lettersStart + 2]))
                if (values[2] == 8 || values[2] == 14) {
                    bitFlags = bitFlags or 4
                }
            } else {
                bitFlags = bitFlags or 4
            }
            val digitsStart = pos
            while (pos < s.length && Character.isDigit(s[pos])) {
                pos++
            }
            val digitCount = pos - digitsStart
            var eastingOffset: Double
            var northingOffset: Double
            var precision = 0
            if (digitCount > 10 || digitCount % 2 != 0) {
                bitFlags = bitFlags or 4
                northingOffset = 0.0
                eastingOffset = 0.0
            } else {
                val digitsPerAxis = digitCount / 2
                if (digitsPerAxis > 0) {
                    val eastingDigits = s.substring(digitsStart, digitsStart + digitsPerAxis).toLong()
                    val northingDigits = s.substring(digitsStart + digitsPerAxis, digitsStart + digitsPerAxis * 2).toLong()
                    precision = digitsPerAxis
                    // Scales the digits up to metres. For "12345678" the precision is 4 and the
                    // multiplier is 10, giving easting 12340 and northing 56780. With no digits
                    // both offsets stay 0 and the precision is 0.
                    val multiplier = 10.0.pow((5 - precision).toDouble()).toLong()
                    eastingOffset = (eastingDigits * multiplier).toDouble()
                    northingOffset = (northingDigits * multiplier).toDouble()
                } else {
                    eastingOffset = 0.0
                    northingOffset = 0.0
                }
            }
            return if (bitFlags != 0L) {
                null
            } else {
                ParsedMgrs(zoneNumber, values[0], values[1], values[2], eastingOffset, northingOffset, precision)
            }
        }
    }

    /**
     * With these arguments, 1/f is about 298.26, which falls inside setDatum's range, so gridDatum
     * is assigned the same name again.
     */
    init {
        setDatum(6378137.0, 0.0033528128981864433, gridDatum)
    }

    /**
     * Throws IllegalArgumentException for null or non-matching text. A null from parseNumbers or
     * mgrsToUtm shows up as a NullPointerException through the !! operators. The rebuilt string
     * has no spaces because parseMgrs accepts none between its parts.
     */
    private fun parseMgrsInto(s: String?, latLon: GeoPoint) {
        if (s == null) {
            throw IllegalArgumentException("mgrs string may not be null!")
        }
        val text = s.uppercase(Locale.ROOT)
        val matcher = patterns.getPattern().matcher(text)
        if (!matcher.matches() || matcher.groupCount() < 5) {
            throw IllegalArgumentException("not a valid mgrs string: $text")
        }
        val zoneStr = matcher.group(1)
        val bandStr = matcher.group(2)
        val colStr = matcher.group(3)
        val rowStr = matcher.group(4)
        val first = matcher.group(5)
        val second = if (matcher.groupCount() > 5) matcher.group(6) else null
        // Each number is scaled up to metres and written as five digits, so the rebuilt string
        // always carries 10 digits. Example: "1234" and "5678" become "...1234056780".
        val utmBuilder = StringBuilder(zoneStr).append(bandStr).append(colStr).append(rowStr)
        val numbers = parseNumbers(first, second)
        // Digits per axis: half of a lone group, or the length of the first of two groups. For the
        // lone group "123456" this gives 3, so the scale is 100.
        val groupDigits = if (second == null) first.trim().length / 2 else first.trim().length
        val scale = 10.0.pow((5 - groupDigits).coerceAtLeast(0))
        utmBuilder.append(digitFormat.format(numbers!![0] * scale))
            .append(digitFormat.format(numbers[1] * scale))
        val utmCoord = mgrsToUtm(utmBuilder.toString())
        utmConverter.parseUtm(utmCoord!!, latLon)
    }

    /**
     * Returns 16 when a is not positive. Returns 32 when f is zero or 1/f lies outside 250..350.
     * Otherwise it stores the name and returns 0. The init call ignores the result.
     */
    private fun setDatum(a: Double, f: Double, name: String): Long {
        if (a <= 0.0) {
            return 16L
        }
        if (f == 0.0) {
            return 32L
        }
        val flatRecip = 1.0 / f
        if (flatRecip < 250.0 || flatRecip > 350.0) {
            return 32L
        }
        gridDatum = name
        return 0L
    }

    /**
     * Writes into the shared eastNorthBuffer and resultBuilder, so the string is built before another
     * call can overwrite them.
     */
    override fun formatMgrs(lat: Double, lon: Double): String {
        // Checks the coordinates before the zone, band and projection are derived from them.
        utmConverter.checkLatLon(lat, lon)
        val zone = utmConverter.zoneNumberOf(lon, lat)
        val band = utmConverter.bandLetterOf(lat)
        // The boolean argument is true for southern latitudes, so southern points get a projection
        // string of their own.
        val projString = utmConverter.buildProjString(zone, lat < 0.0)
        // Fills eastNorthBuffer with easting at index 0 and northing at index 1.
        utmConverter.projectFromWgs84(projString, lon, lat, eastNorthBuffer)
        val easting = eastNorthBuffer[0]
        val northing = eastNorthBuffer[1]
        resultBuilder.update(zone, band, easting, northing)
        return resultBuilder.toString()
    }

    fun parseNumbers(num0: String, s: String?): DoubleArray? {
        if (s == null) {
            val totalLength = num0.trim().length
            if (totalLength != 0 && totalLength % 2 == 0) {
                val half = totalLength shr 1
                val left = num0.substring(0, half)
                val right = num0.substring(half, totalLength)
                return try {
                    doubleArrayOf(left.toDouble(), right.toDouble())
                } catch (e: NumberFormatException) {
                    Logger.report(e)
                    null
                }
            }
            return null
        }
        val leftTrimmed = num0.trim()
        val rightTrimmed = s.trim()
        val leftLen = leftTrimmed.length
        val rightLen = rightTrimmed.length
        return if (leftLen != 0 && rightLen != 0 && (leftLen + rightLen) % 2 == 0 && leftLen == rightLen) {
            doubleArrayOf(leftTrimmed.toDouble(), rightTrimmed.toDouble())
        } else null
    }

    fun mgrsToUtm(mgrsString: String): String? {
        val parsed = parseMgrs(mgrsString) ?: return null
        applyZone(parsed.zoneNumber.toLong())
        if (parsed.columnIndex < setColumnStart || parsed.columnIndex > setColumnEnd || parsed.rowIndex > 21) {
            return null
        }
        var northing = parsed.rowIndex * 100000.0
        var easting = ((parsed.columnIndex - setColumnStart + 1) * 100000).toDouble()
        if (setColumnStart == 9L && parsed.columnIndex > 14) {
            easting -= 100000.0
        }
        if (parsed.rowIndex > 14) {
            northing -= 100000.0
        }
        if (parsed.rowIndex > 8) {
            northing -= 100000.0
        }
        // Twenty row letters cycle every 2000000 m.
        if (northing >= 2000000.0) {
            northing -= 2000000.0
        }
        // Must run after applyZone, and before the northing steps below that read bandNorthingMin
        // and bandNorthingShift.
        if (selectBand(parsed.bandIndex) != 0L) {
            return null
        }
        northing -= falseNorthing
        // Subtracting the false northing can go negative, so the value is wrapped back into the
        // 2000000 m cycle. Then the band shift is added, and another cycle is added when the
        // result is still below the band's minimum northing.
        if (northing < 0.0) {
            northing += 2000000.0
        }
        northing += bandNorthingShift
        if (northing < bandNorthingMin) {
            northing += 2000000.0
        }

        easting += parsed.eastingOffset
        northing += parsed.northingOffset

        return try {
            // Joins the parts with single spaces and formats the numbers with Double.toString, in
            // the form utmConverter.parseUtm reads.
            parsed.zoneNumber.toString() + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[parsed.bandIndex] + " " + easting + " " + northing
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Affects only strings produced later by formatMgrs through resultBuilder.
     */
    fun setSeparator(sep: String) {
        resultBuilder.setSeparator(sep)
    }

    override fun parse(coordinate: String, point: GeoPoint) {
        parseMgrsInto(coordinate, point)
    }

    override fun isValid(s: String?): Boolean {
        if (!super.validate(s)) {
            return false
        }
        val matcher = patterns.getPattern().matcher(s!!)
        if (!matcher.matches() || matcher.groupCount() < 5) {
            setState(MESSAGE_INVALID)
            return false
        }
        val first = matcher.group(5)
        val second = if (matcher.groupCount() > 5) matcher.group(6) else null
        if (parseNumbers(first, second) == null) {
            setState(MESSAGE_INVALID)
            return false
        }
        setState(MESSAGE_NONE)
        return true
    }
}

/*
 * Formats a CoordinateBase position as an MGRS-style string: zone, latitude band, two 100 km
 * square letters, then five-digit easting and northing. LetterTables picks the letters from the
 * zone number and the rounded easting or northing. The digit groups are cut from formatValue's
 * output. A non-null separator goes between the four parts.
 */
package app.geo

import java.util.Hashtable
import kotlin.math.floor

class MgrsCoordinate : CoordinateBase() {
    private val letterTables = LetterTables()

    init {
        // Fixed at construction, so every instance formats with the same rounding and an empty
        // unit.
        setRounding(CoordinateBase.CoordinateRounding.round)
        setUnit("")
    }

    override fun toString(): String {

        val east = applyRounding(getEasting())
        val north = applyRounding(getNorthing())

        // For example, zone 33 with easting 500000 gives column index 21, which maps to W.
        val easting100kLetter = letterTables.columnLetter(
            getZone(), east
        )
        val northing100kLetter = letterTables.rowLetter(
            getZone(), north
        )

        var easting = formatValue(getEasting())
        if (easting.length < 5) {
            easting = "00000$easting"
        }
        // Left padding and then keeping the last five characters gives five digits: "1234" becomes
        // "01234", and "5432109" keeps "32109".
        easting = easting.substring(easting.length - 5)

        var northing = formatValue(getNorthing())
        if (northing.length < 5) {
            northing = "0000$northing"
        }
        northing = northing.substring(northing.length - 5)

        val result = StringBuilder()
        result.append(getZoneFormat().format(getZone()))
        result.append(getLatitudeBand())

        if (getSeparator() != null) {
            result.append(getSeparator())
        }

        result.append(easting100kLetter)
        result.append(northing100kLetter)

        if (getSeparator() != null) {
            result.append(getSeparator())
        }

        result.append(easting)

        if (getSeparator() != null) {
            result.append(getSeparator())
        }

        result.append(northing)

        return result.toString()
    }

    private class LetterTables {
        private val columnLetters: MutableMap<Int, String>
        private val rowLetters: MutableMap<Int, String>

        init {
            columnLetters = Hashtable()
            columnLetters[1] = "A"
            columnLetters[2] = "B"
            columnLetters[3] = "C"
            columnLetters[4] = "D"
            columnLetters[5] = "E"
            columnLetters[6] = "F"
            columnLetters[7] = "G"
            columnLetters[8] = "H"
            columnLetters[9] = "J"
            columnLetters[10] = "K"
            columnLetters[11] = "L"
            columnLetters[12] = "M"
            columnLetters[13] = "N"
            columnLetters[14] = "P"
            columnLetters[15] = "Q"
            columnLetters[16] = "R"
            columnLetters[17] = "S"
            columnLetters[18] = "T"
            columnLetters[19] = "U"
            columnLetters[20] = "V"
            columnLetters[21] = "W"
            columnLetters[22] = "X"
            columnLetters[23] = "Y"
            columnLetters[24] = "Z"

            rowLetters = Hashtable()
            rowLetters[0] = "V"
            rowLetters[1] = "A"
            rowLetters[2] = "B"
            rowLetters[3] = "C"
            rowLetters[4] = "D"
            rowLetters[5] = "E"
            rowLetters[6] = "F"
            rowLetters[7] = "G"
            rowLetters[8] = "H"
            rowLetters[9] = "J"
            rowLetters[10] = "K"
            rowLetters[11] = "L"
            rowLetters[12] = "M"
            rowLetters[13] = "N"
            rowLetters[14] = "P"
            rowLetters[15] = "Q"
            rowLetters[16] = "R"
            rowLetters[17] = "S"
            rowLetters[18] = "T"
            rowLetters[19] = "U"
            rowLetters[20] = "V"
        }

        fun columnLetter(
            columnKey: Int, easting: Double
        ): String {
            // The zone cycles through three sets of eight columns; an index outside 1 to 24 finds
            // no letter and yields an empty string.
            val columnIdx = floor(
                (columnKey - 1) % 3 * 8 + 1 + easting / 100000 - 1
            ).toInt()
            val letter = columnLetters[columnIdx]
            return letter ?: ""
        }

        fun rowLetter(columnKey: Int, northing: Double): String {
            var rowIdx = floor(
                (((columnKey - 1) % 2 * 5 + 1).toDouble() + (northing / 100000).toInt()) % 20
            )
            // A negative northing can leave a negative remainder: zone 1 with northing -300000
            // gives -2, shifted to 17, which is S.
            if (rowIdx < 0) {
                rowIdx += 19.0
            }
            val letter = rowLetters[floor(rowIdx).toInt()]
            return letter ?: ""
        }
    }
}

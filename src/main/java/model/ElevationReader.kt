package model

import sensors.GeoPoint3
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Reads altitudes from SRTM height files (`N28W017.hgt`: one 1x1 degree tile of big-endian 16 bit
 * metres, rows from north to south, 1201 or 3601 samples a side) in a folder. The files opened
 * stay open until [clear].
 */
class ElevationReader {

    private val open = HashMap<File, RandomAccessFile?>()

    /** The altitude (m) of the nearest sample to [point]; 0 where no file covers it or it has no value. */
    @Synchronized
    fun altitudeAt(folder: File, point: GeoPoint3): Double {
        val lat0 = floor(point.latitude).toInt()
        val lon0 = floor(point.longitude).toInt()
        val name = String.format(
            java.util.Locale.ROOT, "%s%02d%s%03d.hgt",
            if (lat0 < 0) "S" else "N", kotlin.math.abs(lat0), if (lon0 < 0) "W" else "E", kotlin.math.abs(lon0)
        )
        val file = File(folder, name)
        val raf = open.getOrPut(file) { if (file.isFile) RandomAccessFile(file, "r") else null } ?: return 0.0
        return try {
            val side = sqrt(raf.length() / 2.0).toInt()
            val row = ((lat0 + 1 - point.latitude) * (side - 1)).roundToInt()
            val col = ((point.longitude - lon0) * (side - 1)).roundToInt()
            raf.seek(2L * (row.toLong() * side + col))
            val value = raf.readShort()
            if (value == VOID) 0.0 else value.toDouble()
        } catch (e: IOException) {
            0.0
        }
    }

    /** Closes the files read so far. */
    @Synchronized
    fun clear() {
        open.values.forEach { it?.close() }
        open.clear()
    }

    private companion object {
        /** The value of a sample without data. */
        const val VOID: Short = -32768
    }
}

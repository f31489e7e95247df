package com.miberen.mapapp

import sensors.ElevationDataSet
import java.io.File

/** Writes an elevation profile as CSV: one line "distance_m,elevation_m" per point. */
object ElevationCsvWriter {

    fun write(dataSet: ElevationDataSet, dir: File, fileName: String): File {
        val file = File(dir, fileName)
        file.bufferedWriter().use { w ->
            w.write("distance_m,elevation_m\n")
            for (p in dataSet.points) {
                w.write("${p.distance},${p.elevation}\n")
            }
        }
        return file
    }
}

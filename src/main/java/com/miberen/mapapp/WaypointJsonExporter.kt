package com.miberen.mapapp

import android.content.Context
import app.export.KmlWriterBase
import app.routes.WaypointDatabase
import sensors.Waypoint
import java.io.File
import java.io.FileWriter

/**
 * Writes the given waypoints as JSON to a file.
 *
 * @param wpMan db to get the data from
 */
class WaypointJsonExporter(private val wpMan: WaypointDatabase) : KmlWriterBase() {

    override fun export(
        ctx: Context,
        outFile: File,
        items: List<*>,
        title: String?
    ): File {
        val ids = arrayListOf<Long>()
        items.filterIsInstance<Waypoint>().forEach {
            ids.add(it.id)
        }

        // The JSON is built by wpMan from the ids alone, not from the fields of the given Waypoint
        // objects.
        val json = wpMan.toJson(*ids.toLongArray())

        // use closes the writer even when writing throws.
        FileWriter(outFile).use {
            it.write(json.toString())
            it.flush()
        }

        return outFile
    }
}

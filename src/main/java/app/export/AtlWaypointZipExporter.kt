/*
 * Writes a list of waypoints into a zip archive. Each waypoint becomes a JSON object, and the
 * whole array is stored deflated as the entry "wp.atlwp". Then each photo file attached under the
 * "wp_photo_file" extra that still exists is added uncompressed under "photos/". export drives the
 * flow: waypointToJson builds the JSON, and writeFile hands each photo to writeEntry, which writes
 * one entry into the shared ZipOutputStream. The JSON entry is written before any photo, and the
 * JSON holds only each photo's file name.
 */
package app.export

import android.content.Context
import app.geo.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sensors.Waypoint

/**
 * Exports Waypoints as zip.
 * Structure of zipfile:
 * "wp.atlwp":
 * json containing all waypointdata
 * subfolder "photos"
 * containing all photos referenced in the json-file
 */
class AtlWaypointZipExporter : KmlWriterBase() {
    /**
     * Returns outFile on success and null when building the JSON fails; I/O errors are not caught
     * here and reach the caller. The JSON is fully built before the zip file is opened, so a JSON
     * failure leaves outFile untouched.
     */
    override fun export(ctx: Context, outFile: File, data: List<*>, dataDir: String?): File? {
        try {
            // Assemble Waypointdata
            val jsonWaypoints = JSONArray()
            @Suppress("UNCHECKED_CAST")
            val waypoints = data as List<Waypoint>
            for (wp in waypoints) {
                jsonWaypoints.put(waypointToJson(wp))
            }

            // Assemble Zipfile
            ZipOutputStream(FileOutputStream(outFile)).use { outStream ->
                writeEntry(
                    outStream,
                    jsonWaypoints.toString().toByteArray().inputStream(),
                    "wp.atlwp",
                    ZipOutputStream.DEFLATED
                )
                // This check repeats the one in waypointToJson, so the photos packed here are the
                // ones named in the JSON.
                for (wp in waypoints) {
                    if (wp.hasExtra("wp_photo_file")) {
                        val photoFile = wp.getExtra("wp_photo_file") as File?
                        if (photoFile != null && photoFile.exists()) {
                            writeFile(outStream, photoFile, ZipOutputStream.STORED, "photos")
                        }
                    }
                }
            }

            return outFile
        } catch (e: JSONException) {
            Logger.report(e)
        }

        return null
    }

    private fun writeEntry(stream: ZipOutputStream, inStream: InputStream, name: String, method: Int, path: String? = null, size: Long = -1) {
        val entryName = if (path != null) "$path/$name" else name
        val ze = ZipEntry(entryName)
        ze.method = method
        // STORED entries need size, compressed size and CRC set before putNextEntry, so the whole
        // input is read into memory first to compute them; a 2,000-byte photo gets size and
        // compressedSize 2000.
        if (method == ZipOutputStream.STORED) {
            val bytes = inStream.use { it.readBytes() }
            val crc = CRC32()
            crc.update(bytes)
            ze.size = bytes.size.toLong()
            ze.compressedSize = ze.size
            ze.crc = crc.value
            stream.putNextEntry(ze)
            stream.write(bytes)
        } else {
            // Deflated entries take a size only when the caller knows it; -1 leaves it unset and
            // ZipOutputStream records it after the data.
            if (size >= 0) ze.size = size
            stream.putNextEntry(ze)
            inStream.use { input ->
                input.copyTo(stream)
            }
        }
        stream.closeEntry()
    }

    @Throws(FileNotFoundException::class)
    private fun writeFile(stream: ZipOutputStream, file: File, method: Int, path: String?) {
        val size = file.length()
        FileInputStream(file).use { input ->
            writeEntry(stream, input, file.name, method, path, size)
        }
    }

    @Throws(JSONException::class)
    private fun waypointToJson(wp: Waypoint): JSONObject {
        val wpJson = JSONObject()

        wpJson.put("name", wp.name)
        wpJson.put("desc", wp.desc)
        wpJson.put("mapicon_id", wp.mapIconId)
        wpJson.put("zoom", wp.zoom)

        if (wp.hasAltitude()) {
            wpJson.put("alt", wp.altitude)
        }
        val imgLoc = wp.location
        wpJson.put("lat", imgLoc.latitude)
        wpJson.put("lon", imgLoc.longitude)
        wpJson.put("timestamp", imgLoc.time)

        if (wp.hasExtra("wp_photo_file")) {
            val photoFile = wp.getExtra("wp_photo_file") as File?
            if (photoFile != null && photoFile.exists()) {
                val photoInfoArray = JSONArray()
                photoInfoArray.put(photoFile.name)
                wpJson.put("photoInfoPaths", photoInfoArray)
            }
        }

        return wpJson
    }

    companion object
}

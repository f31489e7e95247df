/*
 * Reads a waypoint zip of the layout the exporter writes back into Waypoint objects, and
 * parseStream hands each one to the sink. parseWaypoints walks the zip entries once, in order. The
 * "wp.atlwp" entry is parsed into waypoints and fills a list of photo names. Any later
 * non-directory entry whose name, after the first '/', is in that list is copied into the
 * context's cache directory. Photos stored before the JSON entry therefore meet an empty list and
 * are not cached. Each waypoint with photos carries their file names in its "img_path" extra.
 */
package app.export

import android.content.Context
import app.geo.FileUtils
import app.geo.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sensors.Waypoint

class AtlWaypointZipImporter : DataParser() {

    @Throws(IOException::class, JSONException::class)
    override fun parseStream(ctx: Context, dCol: TrackSink, stream: InputStream?, options: ImportOptions?) {
        // A null stream adds nothing and returns normally.
        if (stream != null) {
            val wps = parseWaypoints(ctx, stream)
            for (wp in wps) {
                dCol.add(wp)
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun parseWaypoints(ctx: Context, inStream: InputStream): ArrayList<Waypoint> {
        val waypoints = ArrayList<Waypoint>()
        val cacheDir = ctx.cacheDir

        val assetPaths = ArrayList<String>() // photo file names referenced by the waypoints
        ZipInputStream(inStream).use { zipIn ->
            var entry: java.util.zip.ZipEntry? = zipIn.nextEntry
            while (entry != null) {
                if (entry.name == "wp.atlwp") {
                    // The reader is left open because closing it would close the zip stream;
                    // readText stops at the end of the current entry.
                    val reader = BufferedReader(InputStreamReader(zipIn))
                    val wpJsonString = reader.readText()

                    val jsonWPs = JSONArray(wpJsonString)
                    for (i in 0 until jsonWPs.length()) {
                        val jsonWP = jsonWPs.getJSONObject(i)

                        // name, lat, lon and timestamp are required, and getString, getDouble and
                        // getLong throw JSONException when the key is missing; the other fields
                        // fall back to defaults.
                        val name = jsonWP.getString("name")
                        val desc = if (jsonWP.has("desc")) jsonWP.getString("desc") else null
                        val lat = jsonWP.getDouble("lat")
                        val lon = jsonWP.getDouble("lon")
                        val timestamp = jsonWP.getLong("timestamp")
                        val hasAlt = jsonWP.has("alt")
                        val alt = if (hasAlt) jsonWP.getDouble("alt").toFloat() else 0f
                        val hasMapIconId = jsonWP.has("mapicon_id")
                        val mapIconId = if (hasMapIconId) jsonWP.getInt("mapicon_id") else 0
                        // -1 marks a missing zoom, so a stored zoom of -1 also leaves the
                        // waypoint's zoom unset.
                        val zoom = if (jsonWP.has("zoom")) jsonWP.getInt("zoom") else -1

                        val wp = Waypoint(name, lat, lon, timestamp)
                        wp.desc = desc
                        if (hasAlt) {
                            wp.altitude = alt
                        }
                        if (hasMapIconId) {
                            wp.mapIconId = mapIconId
                        }
                        if (zoom != -1) {
                            wp.zoom = zoom
                        }

                        // store and cache photo information
                        val paths = getPhotoPaths(jsonWP)
                        if (paths != null && paths.isNotEmpty()) {
                            assetPaths.addAll(paths)

                            wp.putExtra("img_path", paths.toList())
                        }
                        waypoints.add(wp)
                    }
                } else if (!entry.isDirectory) {
                    val name = baseName(entry.name)
                    // is this a referenced photo
                    if (assetPaths.contains(name)) {
                        // yes -> cache the image file
                        Logger.log("AtloWaypointImporter: asset found: ${entry.name}")

                        val outFile = File(cacheDir, name)
                        // The resolved file must lie inside the cache directory; a name such as
                        // "../x" canonicalizes outside it, and the entry is skipped.
                        if (!outFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                            // security issue! the name points outside cachedir!
                            entry = zipIn.nextEntry
                            // The entry is advanced here because continue skips the advance at the
                            // end of the loop body.
                            continue
                        }
                        FileUtils.deleteExisting(cacheDir, name, false)

                        FileOutputStream(outFile).use { output ->
                            zipIn.copyTo(output)
                        }
                    }
                }

                entry = zipIn.nextEntry
            }
        }

        return waypoints
    }

    @Throws(JSONException::class)
    private fun getPhotoPaths(wayPoint: JSONObject): List<String>? {
        if (wayPoint.has("photoInfoPaths")) {
            val infoArray = wayPoint.getJSONArray("photoInfoPaths")
            val len = infoArray.length()
            val paths = ArrayList<String>()
            for (i in 0 until len) {
                val path = infoArray.getString(i)
                paths.add(path)
            }
            return paths
        }
        return null
    }

    private fun baseName(path: String): String {
        // Only the text up to and including the first '/' is dropped: "photos/a.jpg" gives
        // "a.jpg", while "a/b/c.jpg" gives "b/c.jpg".
        val sepIx = path.indexOf('/')
        return if (sepIx != -1) {
            path.substring(sepIx + 1)
        } else {
            path
        }
    }

}

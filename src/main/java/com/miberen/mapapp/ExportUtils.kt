package com.miberen.mapapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import app.geo.CoordinateFormats
import app.geo.DateFormatter
import app.geo.ErrorFormatter
import app.geo.FileUtils
import geo.IconAdapter
import app.geo.Logger
import res.AppStrings
import sensors.WaypointItem

/**
 * Various util functions and enums to export data.
 */
object ExportUtils {

    /**
     * Format enum for exports.
     */
    enum class ExportFormat {
        /**
         * TCX has no entry in extensionOf or formatLabel, so passing it to either reaches the else
         * branch and throws IllegalArgumentException.
         */
        GPX, KML, KMZ, TCX, TEXT, CSV, JSON, MIBEREN_SYNC_JSON, MIBEREN_WAYPOINT, PDF
    }

    /**
     * check if given file name has an extension. If not, then add an extension according to the given format.
     * A present extension that does not match the format is replaced.
     *
     * @param fileName the file name to check for extension.
     * @param format   the format to generate an extension.
     * @return the file name with an extension matching the format.
     */
    fun ensureExtension(fileName: String, format: ExportFormat): String {
        var name = fileName
        val ext = FileUtils.fileExtension(name)
        // formatExt starts with a dot. The contains check lets an extension of "gpx" match ".gpx" without
        // the dot.
        val formatExt = extensionOf(format)

        // A name without an extension gets the format's extension appended, e.g. "route" with GPX
        // becomes "route.gpx".
        if (ext == null) {
            name += formatExt
        } else if (!formatExt.contains(ext)) {
            // remove the previous extension
            name = name.substring(0, name.length - ext.length - 1) + formatExt
        }
        return name
    }

    /**
     * Builds a URL for Google Maps for the specified location using the location's latitude and longitude.
     * @param loc The location whose coordinates are used to build the Google Maps URL
     * @return A String containing the URL to Google Maps centered at the specified latitude and longitude
     */
    fun buildMapsUrl(loc: Location): String {
        return StringBuilder()
                .append("https://maps.google.com/maps")
                .append("?q=")
                .append(CoordinateFormats.format(loc.latitude))
                .append(",")
                .append(CoordinateFormats.format(loc.longitude))
                .toString()
    }

    /**
     * A single item uses its own title. Any other count gives count, plural and timestamp, e.g. 3
     * items with "waypoints" give "3_waypoints_<datetime>". A blank label falls back to singular
     * plus timestamp, which skips sanitizing.
     */
    fun buildItemLabel(singular: String, plural: String, items: List<WaypointItem>): String {
        val label = when (items.size) {
            1 -> items[0].name.orEmpty()
            else -> "${items.size}_${plural}_${DateFormatter.formatFileStamp()}"
        }

        return when {
            label.isNotBlank() -> FileUtils.sanitizeFileName(label)
            else -> singular + "_" + DateFormatter.formatFileStamp()
        }
    }

    fun buildFileName(format: ExportFormat, singular: String, plural: String, items: List<WaypointItem>): String {
        val ext = extensionOf(format)
        // An empty list gives a fixed name, e.g. "Empty.gpx" for GPX.
        return if (items.isEmpty()) "Empty$ext"
        else {
            val name = buildItemLabel(singular, plural, items)
            // The extension is appended only when the name does not already contain it, so a title
            // "Trail.gpx" stays unchanged.
            if (!name.contains(ext)) "$name$ext" else name
        }
    }

    /**
     * Returns the regular file extensions for an ExportFormat.
     *
     * @param format the format.
     * @return the regular file extension, starting with a dot
     */
    fun extensionOf(format: ExportFormat): String {
       return when (format) {
            ExportFormat.GPX -> ".gpx"
            ExportFormat.KML -> ".kml"
            ExportFormat.KMZ -> ".kmz"
            ExportFormat.TEXT -> ".txt"
            ExportFormat.CSV -> ".csv"
            ExportFormat.MIBEREN_SYNC_JSON -> ".atlsyncjson"
            ExportFormat.MIBEREN_WAYPOINT -> ".atlwpz"
            ExportFormat.JSON -> ".json"
            ExportFormat.PDF -> ".pdf"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Content URIs are named by the provider's display name; other schemes use the URI path. Only
     * GPX, KML, KMZ, TCX, CSV and ATLWPZ are recognized, case-insensitively. A null URI, an empty
     * cursor, a missing name column or a failed query all return null.
     */
    fun formatFromUri(ctx: Context, uri: Uri?): ExportFormat? {
        if (uri == null) return null

        val fName = try {
            when (uri.scheme) {
                "content" -> {
                    ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // getColumnIndex returns -1 when the provider does not supply
                            // DISPLAY_NAME.
                            if (idx == -1) null else cursor.getString(idx)
                        } else {
                            null
                        }
                    }
                }
                else -> {
                    uri.path
                }
            }
        } catch (e: Exception) {
            Logger.report(e)
            return null
        }

        try {
            return when (FileUtils.fileExtension(fName)?.lowercase()) {
                "gpx" -> ExportFormat.GPX
                "kml" -> ExportFormat.KML
                "kmz" -> ExportFormat.KMZ
                "tcx" -> ExportFormat.TCX
                "csv" -> ExportFormat.CSV
                "atlwpz" -> ExportFormat.MIBEREN_WAYPOINT
                else -> null
            }
        } catch (e: Exception) {
            Logger.report(e)
        }


        return null
    }

    /**
     * The user visible label String for the given ExportFormat, i.e. "GEOTRAIL Waypoint" for MIBEREN_WAYPOINT.
     */
    fun formatLabel(ctx: Context, format: ExportFormat): String {
        // Only TEXT is localized. The other labels are fixed strings.
        return when (format) {
            ExportFormat.GPX -> "GPX"
            ExportFormat.KML -> "KML"
            ExportFormat.KMZ -> "KMZ"
            ExportFormat.TEXT -> ctx.getString(AppStrings.text_format)
            ExportFormat.CSV -> "CSV"
            ExportFormat.MIBEREN_SYNC_JSON -> "GEOTRAIL Sync JSON"
            ExportFormat.MIBEREN_WAYPOINT -> "GEOTRAIL Waypoint"
            ExportFormat.JSON -> "JSON"
            ExportFormat.PDF -> "PDF"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    fun canHandle(ctx: Context, uri: Uri) = false

    /**
     * False when no MIME type is known for the path, or when no installed activity accepts
     * ACTION_SEND with that type.
     */
    fun canShareFile(ctx: Context, fPath: String): Boolean {
        val mimeType = IconAdapter.mimeTypeForPath(fPath) ?: return false

        val shareIntent = Intent(Intent.ACTION_SEND).apply { type = mimeType }
        return shareIntent.resolveActivityInfo(ctx.packageManager, 0) != null
    }

    fun openFile(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, IconAdapter.mimeTypeForUri(ctx, uri) ?: "*/*")
            // NEW_TASK is needed when ctx is not an Activity. The read grant lets the viewer open
            // a content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, ErrorFormatter.message(e), Toast.LENGTH_LONG).show()
            Logger.report(e)
        }
    }

    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // The chooser is always shown, even when only one app can take the text.
        ctx.startActivity(Intent.createChooser(intent, chooserTitle))
    }

    fun shareFile(ctx: Context, uri: Uri, chooserTitle: String) {
        val mimeType = IconAdapter.mimeTypeForUri(ctx, uri)
        shareFileWithText(ctx, uri, chooserTitle, null, null, mimeType)
    }

    /**
     * A null subject or text is simply left out of the intent.
     */
    fun shareFileWithText(ctx: Context, uri: Uri, chooserTitle: String?, subject: String?, text: String?, mimeType: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // grant read access to the receiving app
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            type = mimeType
            subject?.let { putExtra(Intent.EXTRA_SUBJECT, subject) }
            text?.let { putExtra(Intent.EXTRA_TEXT, text) }
            // The URI goes into the data field so that FLAG_GRANT_READ_URI_PERMISSION covers it.
            // EXTRA_STREAM carries it for ACTION_SEND receivers.
            setDataAndType(uri, mimeType)
            putExtra(Intent.EXTRA_STREAM, uri)
        }

        try {
            // The chooser is the intent actually started, so it carries the read grant as well.
            ctx.startActivity(Intent.createChooser(intent, chooserTitle).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, ErrorFormatter.message(e), Toast.LENGTH_SHORT).show()
            Logger.report(e)
        }
    }
}

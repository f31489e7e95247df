package geo

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.util.Locale

/**
 * MIME types of the files the app shares and opens, from the file extension (or the content
 * provider for content uris).
 */
object IconAdapter {

    /** The app's own export formats, which the platform's table may not know. */
    private val ownTypes = mapOf(
        "gpx" to "application/gpx+xml",
        "kml" to "application/vnd.google-earth.kml+xml",
        "kmz" to "application/vnd.google-earth.kmz",
        "geojson" to "application/geo+json",
        "json" to "application/json",
        "csv" to "text/csv",
        "mbtiles" to "application/vnd.sqlite3",
        "zip" to "application/zip"
    )

    /** Null when the path has no extension or the extension is unknown. */
    fun mimeTypeForPath(path: String): String? {
        val name = path.substringAfterLast('/')
        if (!name.contains('.')) return null
        val ext = name.substringAfterLast('.').lowercase(Locale.ROOT)
        return ownTypes[ext] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    fun mimeTypeForUri(ctx: Context, uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) ctx.contentResolver.getType(uri) ?: uri.path?.let { mimeTypeForPath(it) }
        else uri.path?.let { mimeTypeForPath(it) }
}

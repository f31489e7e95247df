package app.export

import android.content.Context
import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a KMZ: the first .kml file inside the zip, parsed as KML.
 */
class KmzImporter : DataParser() {

    override fun parseStream(ctx: Context, dCol: TrackSink, stream: InputStream?, options: ImportOptions?) {
        if (stream == null) return
        ZipInputStream(stream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory && entry.name.endsWith(".kml", ignoreCase = true)) {
                    // The parser closes what it reads; the zip is closed here.
                    val entryStream = object : FilterInputStream(zip) {
                        override fun close() {}
                    }
                    KmlImporter().parseStream(ctx, dCol, entryStream, options)
                    return
                }
                entry = zip.nextEntry
            }
        }
    }
}

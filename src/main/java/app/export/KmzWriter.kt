/*
 * Builds a KMZ: the wrapped KML writer writes doc.kml beside outFile, and KmlSupport.zip packs
 * that file into outFile.
 */
package app.export

import android.content.Context
import java.io.File

abstract class KmzWriter(private val kmlTrackWriter: KmlWriterBase) : KmlWriterBase() {
    override fun export(ctx: Context, outFile: File, items: List<*>, name: String?): File {
        val innerFile = File(outFile.parentFile, "doc.kml")
        kmlTrackWriter.export(ctx, innerFile, items)
        KmlSupport.zip(innerFile, outFile)
        return outFile
    }
}

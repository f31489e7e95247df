package app.geo

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.location.Location
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import sensors.GeoPoint
import sensors.ScreenPoint

/**
 * A closed database is skipped, so calling this twice is harmless.
 */
fun SQLiteDatabase.closeQuietly() {
    if (isOpen) {
        close()
    }
}

/**
 * Add a line to the given [ScreenPoint] for a [Path].
 *
 * @param p The point for which to add a line to.
 */
fun Path.lineToPoint(p: ScreenPoint) {
    lineTo(p.x, p.y)
}

/**
 * Start a new path at the given [ScreenPoint]
 *
 * @param p The points start coordinates.
 */
fun Path.moveToPoint(p: ScreenPoint) {
    moveTo(p.x, p.y)
}

/**
 * Writes a zip entry to the [ZipOutputStream].
 *
 * @param entryName The entry name.
 * @param txt The entry's content - a [String].
 *
 * @throws IOException
 */
@Throws(IOException::class)
fun ZipOutputStream.writeZipEntry(entryName: String, txt: String) {
    val ze = ZipEntry(entryName)
    putNextEntry(ze)
    // toByteArray encodes as UTF-8. The use block closes only the byte stream, never this zip
    // stream.
    ByteArrayInputStream(txt.toByteArray()).use { bis ->
        bis.copyTo(this)
    }
    // Ends this entry. The zip stream itself stays open, so the caller can add further entries and
    // must close it.
    closeEntry()
}

package u

import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import sensors.BoundingBox
import java.io.File
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/**
 * The metadata of an MBTiles file, read when constructed (throws if the file is no readable
 * tile database): the metadata table's name, type, description, version, format and bounds, the
 * zoom range (metadata minzoom/maxzoom, else the zoom levels of the stored tiles) and the tile
 * size of the first stored tile.
 */
class TileSourceMetadata(file: File) {

    val name: String?
    val type: String?
    val description: String?
    val version: String?
    val format: String?
    val minZoom: Int
    val maxZoom: Int
    val tileSize: Int

    /** The metadata's "bounds" as written: west,south,east,north in degrees. */
    val bounds: String?

    /** [bounds] as a box, null if the file gives none (or none readable). */
    val bbox: BoundingBox?

    /** The area the tiles of [minZoom] cover; the world if the file holds no tiles. */
    val defaultBbox: BoundingBox

    init {
        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val meta = HashMap<String, String>()
            db.rawQuery("SELECT name, value FROM metadata", null).use { c ->
                while (c.moveToNext()) if (!c.isNull(0) && !c.isNull(1)) meta[c.getString(0).lowercase()] = c.getString(1)
            }
            name = meta["name"]
            type = meta["type"]
            description = meta["description"]
            version = meta["version"]
            format = meta["format"]
            bounds = meta["bounds"]
            bbox = bounds?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
                ?.let { (w, s, e, n) -> BoundingBox(n, e, s, w) }

            val stored = db.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getInt(0) to c.getInt(1) else null
            }
            minZoom = meta["minzoom"]?.toIntOrNull() ?: stored?.first ?: 0
            maxZoom = meta["maxzoom"]?.toIntOrNull() ?: stored?.second ?: minZoom

            tileSize = db.rawQuery("SELECT tile_data FROM tiles LIMIT 1", null).use { c ->
                val data = if (c.moveToFirst()) c.getBlob(0) else null
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                data?.let { BitmapFactory.decodeByteArray(it, 0, it.size, opts) }
                opts.outWidth.takeIf { it > 0 } ?: 256
            }

            val z = stored?.first ?: 0
            defaultBbox = db.rawQuery(
                "SELECT MIN(tile_column), MAX(tile_column), MIN(tile_row), MAX(tile_row) FROM tiles WHERE zoom_level=?",
                arrayOf(z.toString())
            ).use { c ->
                if (!c.moveToFirst() || c.isNull(0)) return@use BoundingBox.world()
                val n = (1L shl z).toDouble()
                // rows count from the south (TMS)
                fun lat(rowFromSouth: Long) = Math.toDegrees(atan(sinh(PI * (2 * rowFromSouth / n - 1))))
                BoundingBox(lat(c.getLong(3) + 1), (c.getLong(1) + 1) / n * 360 - 180, lat(c.getLong(2)), c.getLong(0) / n * 360 - 180)
            }
        }
    }
}

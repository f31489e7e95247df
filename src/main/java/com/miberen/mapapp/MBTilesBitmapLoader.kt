package com.miberen.mapapp

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * Reads a tile image from an MBTiles database. Its rows count from the south (TMS), so the
 * tile's row is flipped.
 */
class MBTilesBitmapLoader {

    fun loadBitmap(db: SQLiteDatabase, tile: CachedTile): Bitmap? {
        val row = (1L shl tile.zoom) - 1 - tile.tileY
        return db.rawQuery(
            "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
            arrayOf(tile.zoom.toString(), tile.tileX.toString(), row.toString())
        ).use { c ->
            if (!c.moveToFirst()) return null
            val data = c.getBlob(0) ?: return null
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
    }
}

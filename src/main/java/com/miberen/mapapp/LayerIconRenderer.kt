package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import sensors.GeoPoint
import kotlin.math.floor
import kotlin.math.min

/**
 * Draws a small picture of a layer: its tiles stored on the device around a point at a zoom
 * level, cut to a square or a circle. Tiles that are not stored leave the background.
 */
class LayerIconRenderer(private val ctx: Context, private val width: Int, private val height: Int) {

    enum class Shape { Square, Circular }

    private var shape = Shape.Square
    private val tileMath = TileMath()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    fun setShape(shape: Shape) {
        this.shape = shape
    }

    fun createIcon(layer: TiledMapLayer, center: GeoPoint, zoom: Int): Bitmap {
        val bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        if (shape == Shape.Circular) {
            canvas.clipPath(Path().apply { addCircle(width / 2f, height / 2f, min(width, height) / 2f, Path.Direction.CW) })
        }
        canvas.drawColor(BACKGROUND)
        val ts = layer.tileSize
        val left = tileMath.lonToPixelX(center.longitude, zoom, ts) - width / 2.0
        val top = tileMath.latToMercatorY(center.latitude, zoom, ts) - height / 2.0
        val last = (1L shl zoom) - 1
        val root = AppStorageHelper.getStorageRoot(ctx)
        for (ty in maxOf(0L, floor(top / ts).toLong())..minOf(last, floor((top + height - 1) / ts).toLong())) {
            for (tx in floor(left / ts).toLong()..floor((left + width - 1) / ts).toLong()) {
                // Columns left of 0 or right of the last wrap round the date line.
                val file = CachedTile(layer, Math.floorMod(tx, last + 1), ty, zoom).findExistingFile(root) ?: continue
                val tile = BitmapFactory.decodeFile(file.path) ?: continue
                canvas.drawBitmap(tile, (tx * ts - left).toFloat(), (ty * ts - top).toFloat(), paint)
                tile.recycle()
            }
        }
        return bm
    }

    companion object {
        private val BACKGROUND = Color.parseColor("#ffe0e0e0")
    }
}

package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * The tile grid of the zoom level a bulk download is on: each tile of the level's range is a cell,
 * grey while waiting, yellow while loading, red when it failed, and, when done, the tile's image
 * from its file (green for large ranges or when the file can't be read). The task's threads report tiles; the view
 * redraws on the main thread.
 */
class BulkDownloadProgressView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private class Region(val zoom: Int, val startX: Long, val startY: Long, val endX: Long, val endY: Long)

    private var region: Region? = null
    private val loading = HashSet<Long>()
    private val failed = HashSet<Long>()
    private val done = HashMap<Long, Bitmap?>()

    private val cellPaint = Paint()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val cell = RectF()

    fun showRegionProgress(zoom: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long) {
        synchronized(this) {
            clearTiles()
            region = Region(zoom, min(tStartX, tEndX), min(tStartY, tEndY), max(tStartX, tEndX), max(tStartY, tEndY))
        }
        postInvalidate()
    }

    fun updateTileProgress(tx: Long, ty: Long, zoom: Int) {
        synchronized(this) { loading.add(keyOf(tx, ty, zoom) ?: return) }
        postInvalidate()
    }

    fun showTile(tx: Long, ty: Long, zoom: Int, tfPath: String) {
        val key = keyOf(tx, ty, zoom) ?: return
        // images only for small ranges, larger ones would hold too many bitmaps
        val bitmap = if (cellCount() <= MAX_IMAGES) {
            BitmapFactory.decodeFile(tfPath, BitmapFactory.Options().apply { inSampleSize = 8 })
        } else null
        synchronized(this) {
            val current = keyOf(tx, ty, zoom) ?: return
            loading.remove(current)
            done[current] = bitmap
        }
        postInvalidate()
    }

    fun showTileError(tx: Long, ty: Long, zoom: Int) {
        synchronized(this) {
            val key = keyOf(tx, ty, zoom) ?: return
            loading.remove(key)
            failed.add(key)
        }
        postInvalidate()
    }

    /** Forgets the region and its tiles. */
    fun clear() {
        synchronized(this) {
            clearTiles()
            region = null
        }
    }

    private fun clearTiles() {
        loading.clear()
        failed.clear()
        done.clear()
    }

    @Synchronized
    private fun cellCount(): Long = region?.let { (it.endX - it.startX + 1) * (it.endY - it.startY + 1) } ?: 0L

    /** The cell index of a tile of the shown region, null for tiles outside it. */
    @Synchronized
    private fun keyOf(tx: Long, ty: Long, zoom: Int): Long? {
        val r = region ?: return null
        if (zoom != r.zoom || tx !in r.startX..r.endX || ty !in r.startY..r.endY) return null
        return (ty - r.startY) * (r.endX - r.startX + 1) + (tx - r.startX)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, resolveSize(w / 2, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(this) {
            val r = region ?: return
            val cols = r.endX - r.startX + 1
            val rows = r.endY - r.startY + 1
            val size = min(width / cols.toFloat(), height / rows.toFloat())
            for (row in 0 until rows) {
                for (col in 0 until cols) {
                    val key = row * cols + col
                    cell.set(col * size, row * size, (col + 1) * size, (row + 1) * size)
                    val bitmap = done[key]
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, null, cell, bitmapPaint)
                        continue
                    }
                    cellPaint.color = when {
                        done.containsKey(key) -> Color.GREEN
                        key in failed -> Color.RED
                        key in loading -> Color.YELLOW
                        else -> Color.LTGRAY
                    }
                    canvas.drawRect(cell, cellPaint)
                }
            }
        }
    }

    private companion object {
        const val MAX_IMAGES = 1024L
    }
}

/*
 * Produces a map tile bitmap marked at a given latitude and longitude. selectTile picks a drawable
 * and offsets by quadrant, projectX and projectY turn the coordinates into pixels inside that
 * tile, and createTileBitmap copies the drawable into a new bitmap and draws a dashed crosshair
 * and a circle at that pixel. Paints and the gap size are read from resources once in the
 * constructor and reused for every tile.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import res.Drawables
import theme.Dimens
import kotlin.math.roundToInt

class TileOverlayRenderer(ctx: Context) {

    private val context: Context

    private val circlePaint: Paint
    private val linePaint: Paint

    private val showCrosshair: Boolean = true
    private val showCircle: Boolean = true

    /**
     * Half the crosshair gap around the marked point, and also the radius of the circle drawn
     * there.
     */
    private val strokeOffset: Float

    private val projection: TileMath

    init {
        projection = TileMath()

        this.context = ctx

        val r = ctx.resources

        circlePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#ff44bb44")
            strokeWidth = r.getDimension(DimenIds.strokeWidth)
            isAntiAlias = true
        }

        linePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#9933cc33")
            isAntiAlias = true
            strokeWidth = r.getDimension(DimenIds.strokeWidth)
            val dashLength = r.getDimension(Dimens.dashLength)
            pathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength), 0F)
        }

        strokeOffset = r.getDimension(Dimens.strokeOffset)
    }

    fun createTileBitmap(lat: Double, lon: Double): Bitmap {

        val tileSpec = selectTile(lat, lon)

        val bm = BitmapFactory.decodeResource(context.resources, tileSpec.resId, null)
        // The decoded resource is copied onto a new ARGB_8888 bitmap of the same size, and the
        // canvas draws on that copy; the decoded source is recycled once it has been copied.
        val result = Bitmap.createBitmap(bm.width, bm.height, Bitmap.Config.ARGB_8888)

        val x = projectX(tileSpec, lon).toFloat()
        val y = projectY(tileSpec, lat).toFloat()

        val c = Canvas(result)
        c.drawBitmap(bm, 0F, 0F, null)
        bm.recycle()

        // Each axis is drawn as two lines that stop strokeOffset short of the point, which leaves
        // a gap of twice strokeOffset that the circle of radius strokeOffset outlines. The lines
        // end at the tile size, not at the bitmap width.
        if (showCrosshair) {
            val size = tileSpec.tileSize.toFloat()
            c.drawLine(0F, y, x - strokeOffset, y, linePaint)
            c.drawLine(x + strokeOffset, y, size, y, linePaint)
            c.drawLine(x, 0F, x, y - strokeOffset, linePaint)
            c.drawLine(x, y + strokeOffset, x, size, linePaint)
        }

        if (showCircle) {
            c.drawCircle(x, y, strokeOffset, circlePaint)
        }

        return result
    }

    private fun selectTile(lat: Double, lon: Double): TileSpec {
        return when {
            // All bounds are exclusive, so a latitude of exactly 25, or a longitude of exactly 25
            // or -25, falls to the default tile with scale 0 and no offset.
            lat < 90.0 && lat > 25.0 -> {
                when {
                    lon < 180 && lon > 25 -> //NE
                        TileSpec(Drawables.tileDiagonal, 64, 1, 1, 0)
                    lon < -25 && lon > -180 -> //NW
                        TileSpec(Drawables.tileNorthWest, 64, 1, 0, 0)
                    else -> TileSpec(Drawables.tileDefault, 64, 0, 0, 0)
                }
            }
            lat < -25 && lat > -90 -> {
                when {
                    lon < 180 && lon > 25 -> //SE
                        TileSpec(Drawables.tileSouthEast, 64, 1, 1, 1)
                    lon < -25 && lon > -180 -> //SW
                        TileSpec(Drawables.tileDiagonal, 64, 1, 0, 1)
                    else -> TileSpec(Drawables.tileDefault, 64, 0, 0, 0)
                }
            }
            else -> TileSpec(Drawables.tileDefault, 64, 0, 0, 0)
        }
    }

    private fun projectX(spec: TileSpec, lon: Double): Int {
        val lonToPixelX = projection.lonToPixelX(lon, spec.scale, spec.tileSize)
        // Subtracting one tile size moves a position in the second tile column back into this
        // tile; for example, a projected x of 100 with tileSize 64 and flipX 1 gives 36.
        return lonToPixelX.roundToInt() - spec.flipX * spec.tileSize
    }

    private fun projectY(spec: TileSpec, lat: Double): Int {
        val lonLatToMercatorY = projection.latToMercatorY(lat, spec.scale, spec.tileSize)
        return lonLatToMercatorY.roundToInt() - spec.flipY * spec.tileSize
    }

    /**
     * flipX and flipY are 0 or 1 here and count the whole tiles subtracted from the projected
     * position; scale is passed on to TileMath.
     */
    private class TileSpec(val resId: Int, val tileSize: Int, val scale: Int, val flipX: Int, val flipY: Int)
}

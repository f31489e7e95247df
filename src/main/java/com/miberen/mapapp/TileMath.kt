package com.miberen.mapapp

import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * (Math) Helper methods for tile calculations.
 */
class TileMath {

    /**
     * Translate a latitude value into a mercator y degree.
     * Please note that this might return an Inf.
     *
     * @param lat The latitude value.
     * @param zoom The current zoom of the map.
     * @param tileSize The size of a single tile.
     * @return A mercator coordinate. When latitude is +/-90 this might be an Inf.
     */
    fun latToMercatorY(lat: Double, zoom: Int, tileSize: Int): Double {
        val sin = sin(lat * (Math.PI / 180))
        // Spherical Mercator. At lat 0, zoom 1 and tileSize 256, this gives 0.5 × 512 = 256, the
        // middle row. At ±90 the log argument becomes 0 or infinite, giving ±Inf.
        return (0.5 - ln((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * ((tileSize.toLong() shl zoom))
    }

    /**
     * Calculates the ground resolution this can be used on scales.
     */
    fun groundResolution(lat: Double, zoom: Int, tileSize: Int, scale: Float = 1f): Double {
        // Meters per pixel: 2π·6378137 ≈ 40,075,017 m, times cos(lat), over the world width in
        // pixels. At lat 0, zoom 0 and tileSize 256, this gives about 156,543 m/px. A scale above
        // 1 lowers the result.
        return cos(lat * (Math.PI / 180f)) * (2 * Math.PI * 6378137) / ((tileSize.toLong() shl zoom) * scale)
    }

    /**
     * Translate latitude and longitude into a tile.
     *
     * @param lat The latitude degree.
     * @param lon The longitude degree.
     * @param zoom The zoom level.
     * @param tileSize The size of a single tile.
     * @param reuse The array containing the x- and y-tile.
     */
    fun fillTileXY(lat: Double, lon: Double, zoom: Int, tileSize: Int, reuse: LongArray) {
        reuse[0] = lonToTileX(lon, zoom, tileSize)
        reuse[1] = latToTileY(lat, zoom, tileSize)
    }

    /**
     * Translate latitude into tile y coordinate.
     * @param lat The latitude degree.
     * @param zoom The zoom level.
     * @param clamp Define whether or no this must be clamped to the maximum value or not.
     *
     * @return The tile y coord for the latitude degree.
     */
    fun latToTileY(lat: Double, zoom: Int, tileSize: Int, clamp: Boolean = true): Long {
        return clampTileY(latToMercatorY(lat, zoom, tileSize), zoom, tileSize, clamp)
    }

    fun lonToPixelX(lon: Double, zoom: Int, tileSize: Int): Double {
        // tileSize shl zoom is tileSize·2^zoom computed as a Long. For example, 256 shl 3 = 2048.
        // lon -180 maps to 0 and lon 180 maps to the full width.
        return ((lon + 180) / 360) * ((tileSize.toLong() shl zoom))
    }

    fun lonToTileX(lon: Double, zoom: Int, tileSize: Int, clamp: Boolean = true): Long {
        return clampTileX(lonToPixelX(lon, zoom, tileSize), zoom, tileSize, clamp)
    }


    fun pixelXToLon(pixelX: Double, zoom: Int, tileSize: Int): Double {
        return 360 * (pixelX / ((tileSize.toLong()) shl zoom) - 0.5)
    }

    private fun clampTileX(pixelX: Double, zoom: Int, tileSize: Int, clamp: Boolean): Long {
        var pixelXPos = pixelX / tileSize
        if (clamp) {
            // Clamping keeps the tile within 0..2^zoom−1, so lon 180 lands on the last tile
            // instead of one past it.
            pixelXPos = Math.min(Math.max(pixelXPos, 0.0), 2.0.pow(zoom) - 1)
        } else if (pixelXPos < 0) {
            // toLong() truncates toward zero. Flooring first keeps negative positions
            // negative: -0.5 becomes -1, not 0.
            pixelXPos = Math.floor(pixelXPos)
        }
        return pixelXPos.toLong()
    }

    /**
     * Calculate the latitude from a pixel value of the mercator projection.
     *
     * @param pixelY The value corresponding to a mercator projection y.
     * @param zoom The zoom level.
     * @param tileSize The size for a single tile.
     * @return The latitude for the mercator y.
     */
    fun pixelYToLat(pixelY: Double, zoom: Int, tileSize: Int): Double {
        // Inverse of latToMercatorY. pixelY 0 gives about 85.0511°, and half the world height
        // gives 0°.
        return 90 - 360 * atan(Math.exp(-(0.5 - pixelY / ((tileSize.toLong()) shl zoom)) * (2 * Math.PI))) / Math.PI
    }

    private fun clampTileY(pixelY: Double, zoom: Int, tileSize: Int, clamp: Boolean): Long {
        var pixelYPos = pixelY / tileSize
        if (clamp) {
            pixelYPos = Math.min(Math.max(pixelYPos, 0.0), 2.0.pow(zoom) - 1)
        } else if (pixelYPos < 0) {
            pixelYPos = Math.floor(pixelYPos)
        }
        return pixelYPos.toLong()
    }

    /**
     * Translate a tile to latitude and longitude degree values.
     *
     * @param tx The tiles x coordinate.
     * @param ty The tiles y coordinate.
     * @param zoom The zoom level.
     * @param tileSize The current size of a single tile.
     * @param reuse A reused double array where the latitude and longitude are stored. index 0 = lat, index 1 = lon.
     */
    fun tileToLatLon(tx: Long, ty: Long, zoom: Int, tileSize: Int, reuse: DoubleArray) {
        // Index 0 holds lat and index 1 holds lon here. fillTileXY uses the reverse order: x at 0,
        // y at 1.
        reuse[1] = tileXToLon(tx, zoom, tileSize)
        reuse[0] = tileYToLat(ty, zoom, tileSize)
    }

    fun tileXToLon(tx: Long, zoom: Int, tileSize: Int): Double {
        // tx·tileSize is the tile's left pixel edge, so this gives the tile's west longitude.
        // tileYToLat likewise gives the north edge.
        return pixelXToLon((tx * tileSize).toDouble(), zoom, tileSize)
    }

    fun tileYToLat(ty: Long, zoom: Int, tileSize: Int): Double {
        return pixelYToLat((ty * tileSize).toDouble(), zoom, tileSize)
    }

    companion object {
        /** Wraps a tile index into 0 until [tilesPerDim], so the world repeats east and west. */
        fun wrap(index: Long, tilesPerDim: Int): Long = Math.floorMod(index, tilesPerDim.toLong())
    }
}

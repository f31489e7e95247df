/*
 * Checks TileMath on 256 px tiles: the round trip from latitude and longitude through tiles and
 * pixels, a tile's north-west corner, the wrapping of tile indices and ground resolution.
 */
package com.miberen.mapapp

import org.junit.Assert.assertEquals
import org.junit.Test

class TileMathTest {
    private val math = TileMath()

    @Test
    fun latLonToTileAndBack() {
        // Santa Cruz de Tenerife at zoom 10, 256 px tiles
        val xy = LongArray(2)
        math.fillTileXY(28.4636, -16.2518, 10, 256, xy)
        // The x index is floor((-16.2518 + 180) / 360 × 1024), which is floor(465.78), so 465.
        assertEquals(465L, xy[0])
        assertEquals(427L, xy[1])
        val px = math.lonToPixelX(-16.2518, 10, 256)
        assertEquals(-16.2518, math.pixelXToLon(px, 10, 256), 1e-9)
        assertEquals(28.4636, math.pixelYToLat(math.latToMercatorY(28.4636, 10, 256), 10, 256), 1e-9)
        // the tile's north-west corner
        val ll = DoubleArray(2)
        math.tileToLatLon(465, 427, 10, 256, ll)
        assertEquals(28.6135, ll[0], 1e-4)
        assertEquals(-16.5234, ll[1], 1e-4)
    }

    @Test
    fun tileIndicesWrapAroundTheWorld() {
        // Indices are taken modulo the tile count into 0..n-1, so -1 with 8 tiles becomes 7.
        assertEquals(7L, TileMath.wrap(-1, 8))
        assertEquals(0L, TileMath.wrap(8, 8))
        assertEquals(3L, TileMath.wrap(3, 8))
    }

    @Test
    fun groundResolutionAtEquatorAndLatitude() {
        // The equator's circumference of 2π × 6378137 m spread over 256 px gives about 156543.03 m
        // per pixel at zoom 0.
        assertEquals(156543.03, math.groundResolution(0.0, 0, 256), 0.01)
        // Resolution scales with the cosine of latitude, and cos 60° is 0.5, so the value halves.
        assertEquals(156543.03 / 2, math.groundResolution(60.0, 0, 256), 0.01)
    }
}

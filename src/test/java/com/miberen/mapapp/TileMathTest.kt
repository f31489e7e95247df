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
        assertEquals(465L, xy[0])
        assertEquals(427L, xy[1])
        val px = math.lonToPixelX(-16.2518, 10, 256)
        assertEquals(-16.2518, math.pixelXToLon(px, 10, 256), 1e-9)
    }

    @Test
    fun groundResolutionAtEquatorAndLatitude() {
        assertEquals(156543.03, math.groundResolution(0.0, 0, 256), 0.01)
        assertEquals(156543.03 / 2, math.groundResolution(60.0, 0, 256), 0.01)
    }
}

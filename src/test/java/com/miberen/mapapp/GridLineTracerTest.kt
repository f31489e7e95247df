package com.miberen.mapapp

import model.TileVisitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sensors.GeoPoint
import sensors.GeoPoint3
import kotlin.math.abs

/** The tiles a track or route passes through, as the tile download along a route counts and loads them. */
class GridLineTracerTest {

    private fun tiles(points: List<GeoPoint3>, zoom: Int): List<Pair<Long, Long>> {
        val seen = ArrayList<Pair<Long, Long>>()
        GridLineTracer(ArrayList(points), 256, 1f).walk(zoom, zoom, object : TileVisitor.TileCallback {
            override fun onTile(x: Long, y: Long, zoom: Int) {
                seen.add(x to y)
            }

            override fun onFinished() {}
        })
        return seen
    }

    @Test
    fun lineAlongARowCountsEachTileOncePerLevel() {
        // 22.5 degrees of longitude per tile at zoom 4: lon 1..46 lies in the columns 8, 9 and 10
        val line = listOf(GeoPoint(10.0, 1.0), GeoPoint(10.0, 46.0))
        assertEquals(listOf(8L, 9L, 10L), tiles(line, 4).map { it.first })
        // zoom 5 adds the columns 16..20
        assertEquals(8L, GridLineTracer(ArrayList(line), 256, 1f).count(4, 5))
    }

    @Test(timeout = 20000)
    fun diagonalLineIsAChainOfNeighbouringTilesFromStartToEnd() {
        val line = listOf(GeoPoint(40.0, 1.0), GeoPoint(-30.0, 70.0))
        val seen = tiles(line, 4)
        assertEquals(8L to 6L, seen.first())
        assertEquals(11L to 9L, seen.last())
        for (i in 1 until seen.size) {
            val (x0, y0) = seen[i - 1]
            val (x1, y1) = seen[i]
            assertTrue("jump from ${seen[i - 1]} to ${seen[i]}", abs(x1 - x0) <= 1 && abs(y1 - y0) <= 1)
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun onePointIsNoLine() {
        GridLineTracer(arrayListOf(GeoPoint(10.0, 1.0)), 256, 1f)
    }
}

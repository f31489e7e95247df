/*
 * Reports, for each zoom level in a range, the map tiles that a polyline passes through, by
 * calling a TileCallback. walk runs walkSegments once per zoom level, and walkSegments feeds each
 * pair of neighbouring points into one reused Segment. walkSegment turns the two endpoints into
 * tile coordinates. When they share a row or column it walks straight along it; otherwise it
 * crosses tile borders one at a time and moves a working point forward along the segment. Every
 * tile goes through emitTile, which skips a tile equal to the one reported just before it, even
 * across segment boundaries. Buffers, the working point and the last reported tile are mutable
 * fields, so two walks that overlap on one instance would interfere.
 */
package com.miberen.mapapp

import app.geo.GeoUtils
import model.TileVisitor.TileCallback
import model.TileVisitor.TileCounter
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.GeoPoint3

class GridLineTracer {

    private class Segment {
        private var startPoint: GeoPoint3? = null

        fun getEnd(): GeoPoint3? = endPoint

        private var endPoint: GeoPoint3? = null

        fun getStart(): GeoPoint3? = startPoint

        fun setEndpoints(start: GeoPoint3, end: GeoPoint3) {
            startPoint = start
            endPoint = end
        }
    }

    private val mercatorProjector = TileMath()

    private val segment = Segment()

    /**
     * Tile x at index 0 and y at index 1. startTile is also reused for the working point's tile
     * inside the stepping loop.
     */
    private val startTile = LongArray(2)
    private val endTile = LongArray(2)

    /**
     * Sentinels that no real tile matches, so the first emitTile of a walk always reports.
     */
    private var lastX = Long.MAX_VALUE
    private var lastY = Long.MIN_VALUE
    private var lastZoom = -1

    private var points: ArrayList<GeoPoint3>? = null
    private var pointCount = 0

    private val latLonBuffer = DoubleArray(2)
    private val tileBounds: BoundingBox = BoundingBox()

    private val gpA = GeoPoint()
    private val gpB = GeoPoint()

    private val tempGP = GeoPoint()
    private var currentGP = GeoPoint()

    /**
     * Two-point path: index 0 is the current position and index 1 is the segment end.
     * getPointAtDistance works along it.
     */
    private val pathGPs = ArrayList<GeoPoint3>()

    constructor(lineString: ArrayList<GeoPoint3>?, tileSize: Int, scale: Float) {
        this.points = lineString
        this.tileSize = tileSize

        // Fewer than two points throws an IllegalArgumentException with no message. A single point
        // has no segment to walk.
        if (points == null || points!!.size < 2) throw IllegalArgumentException()
        pointCount = points!!.size
        pathGPs.apply {
            add(points!!.get(0))
            add(points!!.get(1))

        }
    }

    private val tileSize: Int

    private fun emitTile(
        x: Long,
        y: Long,
        zoom: Int,
        callback: TileCallback
    ) {
        // Only back-to-back repeats are dropped. For example, the sequence (3,4), (3,4), (3,5),
        // (3,4) reports three tiles.
        if (lastX != x || lastY != y || lastZoom != zoom) {
            callback.onTile(x, y, zoom)
            lastX = x
            lastY = y
            lastZoom = zoom
        }
    }

    private fun walkAxisAligned(
        x: Long, y: Long,
        x2: Long, y2: Long,
        zoom: Int,
        callback: TileCallback
    ): Boolean {
        var xx = x
        var yy = y
        // The bounds are inclusive. With yy=2 and y2=5, s=1, so the loop runs until yy=6 and emits
        // rows 2, 3, 4 and 5. It returns false when both coordinates differ, or when both are
        // equal.
        if (xx == x2 && yy != y2) {
            val s = if (yy < y2) 1L else -1L
            while (yy != y2 + s) {
                emitTile(xx, yy, zoom, callback)
                yy += s
            }
            return true
        } else if (yy == y2 && xx != x2) {
            val s = if (xx < x2) 1L else -1L
            while (xx != x2 + s) {
                emitTile(xx, yy, zoom, callback)
                xx += s
            }
            return true
        }
        return false
    }

    private fun walkSegments(zoom: Int, callback: TileCallback) {
        // doesn't close polygons explicitly!
        for (i in 1 until pointCount) {
            segment.setEndpoints(points!!.get(i - 1), points!!.get(i))
            walkSegment(segment, zoom, callback)
        }
    }

    /**
     * Walks a line segment over tiles at zoom level z defined by the 2 [GeoPoint]'s.
     *
     * @param s the [Segment] instance to walk
     * @param zoom the zoom level (should be supported by the map tile source)
     */
    private fun walkSegment(s: Segment, zoom: Int, callback: TileCallback) {

        toTile(s.getStart()!!, zoom, startTile)
        toTile(s.getEnd()!!, zoom, endTile)

        var x = startTile[0]
        var y = startTile[1]
        val x2 = endTile[0]
        val y2 = endTile[1]

        // Both endpoints are in the same tile, so exactly one tile is reported.
        if (x == x2 && y == y2) {
            emitTile(x, y, zoom, callback)
            return
        }

        // start and end share a row or column => walk straight along it
        if (walkAxisAligned(x, y, x2, y2, zoom, callback)) return

        emitTile(x, y, zoom, callback)

        // step length: four times the ground resolution at the start latitude
        val startLat = s.getStart()!!.latitude
        val stepMeters = mercatorProjector.groundResolution(startLat, zoom, tileSize) * 4

        // Sets the path end for advanceGP and starts the working point at the segment start.
        pathGPs[1] = s.getEnd()!!
        currentGP.setFrom(s.getStart()!!)

        while (true) {

            // find tile bounds and test for the crossed border
            mercatorProjector.tileToLatLon(x, y, zoom, tileSize, latLonBuffer)

            val minLat = latLonBuffer[0]
            val minLon = latLonBuffer[1]

            // Tile (x+1, y+1) gives the corner diagonally opposite that of tile (x, y), so the two
            // calls together bound the current tile.
            mercatorProjector.tileToLatLon(x + 1L, y + 1L, zoom, tileSize, latLonBuffer)

            val maxLat = latLonBuffer[0]
            val maxLon = latLonBuffer[1]

            tileBounds.set(minLat, maxLon, maxLat, minLon)

            // test if next point crosses tile's top border
            if (GeoUtils.formatter.getIntersection(tileBounds.getNorthWest(gpA), tileBounds.getNorthEast(gpB), currentGP, s.getEnd()!!, false, tempGP)) {
                y -= 1L
            }
            // check right
            else if (GeoUtils.formatter.getIntersection(tileBounds.getNorthEast(gpA), tileBounds.getSouthEast(gpB), currentGP, s.getEnd()!!, false, tempGP)) {
                x += 1L
            }
            // test bottom border
            else if (GeoUtils.formatter.getIntersection(tileBounds.getSouthWest(gpA), tileBounds.getSouthEast(gpB), currentGP, s.getEnd()!!, false, tempGP)) {
                y += 1L
            }
            // test left border
            else if (GeoUtils.formatter.getIntersection(tileBounds.getSouthWest(gpA), tileBounds.getNorthWest(gpB), currentGP, s.getEnd()!!, false, tempGP)) {
                x -= 1L
            }

            // walk straight once aligned with the end tile
            emitTile(x, y, zoom, callback)
            // Once the current tile shares a row or column with the end tile, the rest is walked
            // straight and the segment is done.
            if (walkAxisAligned(x, y, x2, y2, zoom, callback)) return

            // advance current point by step meters towards the segment end point
            advanceGP(tempGP, stepMeters)
            // The advance can skip past a tile border, so the tile is recomputed from the new
            // position rather than assumed.
            toTile(currentGP, zoom, startTile)

            val newX = startTile[0]
            val newY = startTile[1]

            if (newX != x || newY != y) {
                x = newX
                y = newY
                emitTile(x, y, zoom, callback)
            }

            // stop when reached segment end point
            if (x == x2 && y == y2) return
        }
    }

    private fun toTile(
        n: GeoPoint3,
        zoom: Int,
        longs: LongArray
    ) {
        mercatorProjector.fillTileXY(n.latitude, n.longitude, zoom, tileSize, longs)
    }

    private fun advanceGP(
        gp: GeoPoint,
        d: Double
    ) {
        // currentGP is made to refer to gp, and the path start is set to it. Then the remaining
        // distance to the segment end is measured, and the point d along that path is written back
        // into currentGP.
        currentGP = gp
        pathGPs[0] = gp
        val len = GeoUtils.formatter.distance(currentGP, pathGPs[1])
        GeoUtils.formatter.getPointAtDistance(pathGPs, len, d, currentGP)
    }

    /**
     * Tiles are summed over all zoom levels, with back-to-back repeats already dropped by
     * emitTile.
     */
    fun count(minZoom: Int, maxZoom: Int): Long {
        val tc = TileCounter()
        walk(minZoom, maxZoom, tc)
        return tc.tileCount
    }

    fun walk(minZoom: Int, maxZoom: Int, callback: TileCallback) {
        // If minZoom is greater than maxZoom, no tiles are reported, but onFinished is still called.
        // The range includes both ends.
        lastX = Long.MAX_VALUE
        // Together with lastX above, these reset the repeat filter, so a new walk does not skip
        // its first tile because an earlier walk ended on it.
        lastY = Long.MIN_VALUE
        lastZoom = -1
        if (minZoom <= maxZoom) {
            var z = minZoom
            while (true) {
                walkSegments(z, callback)
                // Breaking before the increment stops z from overflowing when maxZoom is
                // Int.MAX_VALUE.
                if (z == maxZoom) break
                z++
            }
        }
        callback.onFinished()
    }
}

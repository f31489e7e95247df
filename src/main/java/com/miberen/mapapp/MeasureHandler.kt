package com.miberen.mapapp

import android.content.Context
import app.geo.DistanceCalculator
import routes.MeasurementManager
import sensors.GeoPoint
import kotlin.math.abs
import kotlin.math.sin

/**
 * Measuring on the map: the points the user sets, the length of the line through them and, from
 * three points on, the area of the polygon they close. A stored measurement
 * ([MeasurementManager]) is loaded with its points; the current points are saved under a name.
 */
class MeasureHandler(ctx: Context) {

    private val appContext = ctx.applicationContext
    private val points = ArrayList<GeoPoint>()
    private val calc = DistanceCalculator()

    /** The id of the stored measurement shown, -1 for a new one. */
    var measurementId = -1L
        private set

    fun getPoints(): List<GeoPoint> = points

    fun addPoint(point: GeoPoint) {
        points.add(point)
    }

    /** Takes back the last point; false when there is none. */
    fun removeLastPoint(): Boolean {
        if (points.isEmpty()) return false
        points.removeAt(points.size - 1)
        return true
    }

    fun clear() {
        points.clear()
        measurementId = -1L
    }

    /** The length of the line through the points, in metres (great circles). */
    fun getDistance(): Double {
        var sum = 0.0
        for (i in 1 until points.size) sum += calc.distanceBetween(points[i - 1], points[i])
        return sum
    }

    /**
     * The area of the polygon closed from the points, in square metres (on a sphere of the WGS84
     * equator radius); 0 with fewer than three points.
     */
    fun getArea(): Double {
        val n = points.size
        if (n < 3) return 0.0
        var sum = 0.0
        for (i in 0 until n) {
            val prev = points[(i + n - 1) % n]
            val next = points[(i + 1) % n]
            sum += Math.toRadians(next.longitude - prev.longitude) * sin(Math.toRadians(points[i].latitude))
        }
        return abs(sum) * EARTH_RADIUS * EARTH_RADIUS / 2.0
    }

    /** Shows the stored measurement with the given id; false (points unchanged) if it has no points. */
    fun loadMeasurement(id: Long): Boolean {
        val stored = MeasurementManager.getInstance(appContext).getPoints(id) ?: return false
        points.clear()
        points.addAll(stored)
        measurementId = id
        return true
    }

    /** Stores the points as a new measurement named [name]; returns its id (-1 if not stored). */
    fun save(name: String): Long {
        val id = MeasurementManager.getInstance(appContext).insert(name, points)
        if (id != -1L) measurementId = id
        return id
    }

    private companion object {
        const val EARTH_RADIUS = 6378137.0
    }
}

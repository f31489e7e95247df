package com.miberen.mapapp

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import routes.MeasurementManager
import sensors.GeoPoint

@RunWith(RobolectricTestRunner::class)
class MeasureHandlerTest {

    @After
    fun close() = MeasurementManager.clearInstance()

    // A square of 0.01° at the equator: sides of about 1113 m.
    private val square = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.01), GeoPoint(0.01, 0.01), GeoPoint(0.01, 0.0))

    @Test
    fun measuresTheLineAndTheAreaOfThePointsSet() {
        val handler = MeasureHandler(RuntimeEnvironment.getApplication())
        handler.addPoint(square[0])
        handler.addPoint(square[1])
        assertEquals(1112.0, handler.getDistance(), 2.0)
        assertEquals(0.0, handler.getArea(), 0.0)
        handler.addPoint(square[2])
        handler.addPoint(square[3])
        assertEquals(3 * 1112.0, handler.getDistance(), 6.0)
        assertEquals(1113.2 * 1113.2, handler.getArea(), 1113.2 * 1113.2 * 0.01)
        assertTrue(handler.removeLastPoint())
        assertEquals(1113.2 * 1113.2 / 2, handler.getArea(), 1113.2 * 1113.2 * 0.01)
    }

    @Test
    fun aSavedMeasurementIsListedAndLoadsWithItsPoints() {
        val ctx = RuntimeEnvironment.getApplication()
        val first = MeasureHandler(ctx)
        square.forEach { first.addPoint(it) }
        val id = first.save("field")

        assertEquals(listOf("field"), MeasurementManager.getInstance(ctx).load().map { it.name })
        val shown = MeasureHandler(ctx)
        assertTrue(shown.loadMeasurement(id))
        assertEquals(first.getArea(), shown.getArea(), 1e-6)
        assertFalse(shown.loadMeasurement(id + 1))
        assertEquals(id, shown.measurementId)
    }
}

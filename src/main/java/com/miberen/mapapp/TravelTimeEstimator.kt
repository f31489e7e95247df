package com.miberen.mapapp

/**
 * Estimates the time to travel a distance at a speed; each metre of climb adds the time of
 * Naismith's rule (one hour per 600 m).
 */
class TravelTimeEstimator {

    /**
     * Fills [result] with the distance (m) still to go at [speed] (m/s) from now, a [climb] (m)
     * counted as the distance covered at that speed in its extra time; returns [result].
     */
    fun estimate(distance: Float, speed: Float, climb: Float, result: TrackPoint): TrackPoint {
        val climbDistance = if (climb > 0f) climb * 6.0 * speed else 0.0
        return result.set(distance + climbDistance, speed, System.currentTimeMillis())
    }
}

package com.miberen.mapapp

import java.util.Calendar

/**
 * This class is used to map a track point position to a time-offset.
 * To use that class, just construct it and then call [fillTrackPoint] with the current distance since the start,
 * the total distance and the net time offset.
 *
 */
class TrackTimeMapper(startTime: Long? = null) {

    /**
     * -1 means no offset has been computed yet, and getTimeWithOffset then returns -1.
     */
    private var offsetMillis: Long = -1L

    /**
     * Without a start time, the construction time is used.
     */
    private var startTimeMillis = startTime ?: System.currentTimeMillis()

    private val calendar = Calendar.getInstance()

    private fun getTimeWithOffset(): Long {
        if (offsetMillis == -1L) {
            return -1
        }

        calendar.timeInMillis = startTimeMillis
        calendar.timeInMillis += offsetMillis

        return calendar.timeInMillis
    }

    /**
     * Fill the track point with all info according to the given values
     *
     * @param curDistFromStart - the current distance since the track started
     * @param totalDistance - the total distance e.g. of the track
     * @param netTimeOffset - the time-offset of the complete estimated travel time of the track
     * @param result - the track point to fill, a new one is created if null
     */
    fun fillTrackPoint(curDistFromStart: Float, totalDistance: Float, netTimeOffset: Float,
                       result: TrackPoint?): TrackPoint {

        // A given point is modified in place and returned.
        val trackPoint = result ?: TrackPoint()

        // The distance share is scaled to milliseconds. For example, 250 of 1000 gives 250 ms.
        offsetMillis = ((curDistFromStart / totalDistance) * 1000.0).toLong()
        if (netTimeOffset > 0) {
            // This term depends only on netTimeOffset, not on position. For example, 5 adds 120 *
            // 3,600,000 = 432,000,000 ms. Values of 0 or less add nothing.
            offsetMillis += ((10.0 * 60 / netTimeOffset) * 60 * 60 * 1000).toLong()
        }

        trackPoint.setTime(getTimeWithOffset())
        trackPoint.setTimeOffset(offsetMillis)
        trackPoint.setKind(TrackPoint.Kind.NORMAL)

        return trackPoint
    }


}

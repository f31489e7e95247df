package com.miberen.mapapp

/**
 * The progress towards a target at one moment: the distance left (m) at a speed (m/s). Valid
 * while both are known; the remaining time is the distance over the speed, the ETA that time
 * after the moment.
 */
class TrackPoint(private val remainingDistance: Double, private val speed: Float, private val time: Long) {

    fun isValid(): Boolean = speed > 0f && remainingDistance >= 0.0

    fun getRemainingTime(): Long = (remainingDistance / speed * 1000.0).toLong()

    fun getEta(): Long = time + getRemainingTime()
}

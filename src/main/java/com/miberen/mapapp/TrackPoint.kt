package com.miberen.mapapp

/**
 * The progress towards a target at one moment: the distance left (m) at a speed (m/s). Valid
 * while both are known; the remaining time is the distance over the speed, the ETA that time
 * after the moment.
 */
class TrackPoint(private var remainingDistance: Double = 0.0, private var speed: Float = 0f, private var time: Long = 0L) {

    /** What the point stands for on the way. */
    enum class Kind { NORMAL }

    /** Time (ms) since the start of the way; -1 when not known. */
    private var timeOffset = -1L
    private var kind = Kind.NORMAL

    /** Sets the point anew (a reused point); returns it. */
    fun set(remainingDistance: Double, speed: Float, time: Long): TrackPoint {
        this.remainingDistance = remainingDistance
        this.speed = speed
        this.time = time
        return this
    }

    fun setTime(time: Long) {
        this.time = time
    }

    fun setTimeOffset(offset: Long) {
        timeOffset = offset
    }

    fun setKind(kind: Kind) {
        this.kind = kind
    }

    fun isValid(): Boolean = speed > 0f && remainingDistance >= 0.0

    fun getRemainingTime(): Long = (remainingDistance / speed * 1000.0).toLong()

    fun getEta(): Long = time + getRemainingTime()
}

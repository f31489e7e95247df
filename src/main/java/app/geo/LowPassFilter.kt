package app.geo

/**
 * Exponential smoothing: each update moves the value 1/n of the way to the new reading, so
 * single outliers are damped. The first reading is taken as it is. With the default 2, a single
 * reading moves the route tracker's on-route confidence only halfway (its hysteresis keeps the
 * state), two in a row turn it.
 */
class LowPassFilter(private val n: Int = 2) {
    private var value = 0f
    private var started = false

    fun update(reading: Float): Float {
        value = if (!started) reading else value + (reading - value) / n
        started = true
        return value
    }
}

package app.geo

/**
 * Exponential smoothing: each update moves the value 1/n of the way to the new reading, so
 * single outliers are damped. The first reading is taken as it is.
 */
class LowPassFilter(private val n: Int = 4) {
    private var value = 0f
    private var started = false

    fun update(reading: Float): Float {
        value = if (!started) reading else value + (reading - value) / n
        started = true
        return value
    }
}

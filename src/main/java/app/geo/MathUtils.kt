package app.geo

object MathUtils {
    /** Wraps a value into [0, range), e.g. -10 into 350 for a range of 360. */
    @JvmStatic
    fun wrap(value: Float, range: Int): Float {
        val r = value % range
        return if (r < 0f) r + range else r
    }

    @JvmStatic
    fun wrap(value: Double, range: Int): Double {
        val r = value % range
        return if (r < 0.0) r + range else r
    }
}

package sensors

import kotlin.math.sqrt

/** A mutable 2D vector in screen pixels; the operations change this vector and return it. */
class Vector2D {
    var x = 0.0
    var y = 0.0

    fun set(x: Float, y: Float): Vector2D {
        this.x = x.toDouble()
        this.y = y.toDouble()
        return this
    }

    fun subtract(other: Vector2D): Vector2D {
        x -= other.x
        y -= other.y
        return this
    }

    fun length(): Double = sqrt(x * x + y * y)

    /** Scales this vector to length 1; a zero vector stays zero. */
    fun normalized(): Vector2D {
        val len = length()
        if (len > 0.0) {
            x /= len
            y /= len
        }
        return this
    }

    fun scale(factor: Float): Vector2D {
        x *= factor
        y *= factor
        return this
    }
}

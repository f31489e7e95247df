/*
 * Holds a mutable pixel position whose set methods return it, so that calls can be chained.
 */
package sensors

/** A point in screen pixels. */
class ScreenPoint @JvmOverloads constructor(var x: Float = 0f, var y: Float = 0f) {

    fun set(x: Float, y: Float): ScreenPoint {
        this.x = x
        this.y = y
        return this
    }

    fun set(other: ScreenPoint) = set(other.x, other.y)

    override fun toString(): String = "($x, $y)"
}

package app.geo

/**
 * Base class for an object that provides a point on a path-interface implementing object.
 *
 */
abstract class PointOnPathProvider {

    var isVisible = false
    var isSelected = false
    var point: ElevationInterpolator? = null

    /**
     * Marks a reused point valid and stamps it with the given time.
     */
    protected fun initReusable(reuse: PathPoint, timestamp: Long) {
        reuse.timestamp = timestamp
        reuse.isValid = true
    }

    abstract fun getPointOnPath(pathInterface: Any, reuse: PathPoint? = null): PathPoint?

}

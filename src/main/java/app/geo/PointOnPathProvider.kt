package app.geo

import app.geo.PathInterpolator.ElevationInterpolator

/**
 * Base class for an object that provides a point on a path-interface implementing object.
 *
 */
abstract class PointOnPathProvider {

    var isVisible = false
    var isSelected = false
    var elevationInterpolator: ElevationInterpolator? = null

    /**
     * Marks a reused point valid and stamps it with the given time.
     */
    protected fun initReusable(reuse: PathPoint, timestamp: Long) {
        reuse.timestamp = timestamp
        reuse.isValid = true
    }

    abstract fun getPointOnPath(pathInterface: Any, reuse: PathPoint? = null): PathPoint?

    fun setInterpolator(interpolator: ElevationInterpolator?) {
        elevationInterpolator = interpolator
    }

    fun calcPointOnPath(pathInterface: Any, reuse: PathPoint?): PathPoint? = getPointOnPath(pathInterface, reuse)

    companion object {
        /** The point the provider gives for the argument, in a new [PathPoint]. */
        @JvmStatic
        fun pointOnPath(provider: PointOnPathProvider, pathInterface: Any): PathPoint =
            provider.getPointOnPath(pathInterface, PathPoint()) ?: PathPoint()
    }

}

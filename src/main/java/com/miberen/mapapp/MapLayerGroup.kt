package com.miberen.mapapp

/**
 * Utility class to group layers that belong together to get an easier control over them.
 *
 */
class MapLayerGroup {

    /**
     * Layers are called in list order; changing the list during a dispatch throws
     * ConcurrentModificationException.
     */
    val listeners = ArrayList<GroupedMapLayer>()

    /**
     * Dispatches an update to all layers of the group.
     *
     * @param ts The value passed on to each layer.
     */
    fun dispatchUpdate(ts: Long) {
        for (listener in listeners) {
            listener.onUpdate(ts)
        }
    }

    fun attachMapView(mapView: ScreenTileMapView2) {
        for (listener in listeners) {
            listener.attachMapView(mapView)
        }
    }

    /**
     * Attaches the layers to [mapView] and dispatches a frame to them on every display frame until
     * the longest [MapAnimation] of the group is over (one more frame after its end).
     */
    fun play(mapView: ScreenTileMapView2) {
        attachMapView(mapView)
        val length = listeners.maxOfOrNull { (it as? MapAnimation)?.duration ?: 0L } ?: 0L
        val start = android.os.SystemClock.uptimeMillis()
        val frame = object : Runnable {
            override fun run() {
                val now = android.os.SystemClock.uptimeMillis()
                dispatchUpdate(now)
                mapView.invalidate()
                if (now - start <= length) mapView.postOnAnimation(this)
            }
        }
        frame.run()
    }
}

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

    fun attachMapView(mapView: ScreenTileMapSurfaceView) {
        for (listener in listeners) {
            listener.attachMapView(mapView)
        }
    }
}

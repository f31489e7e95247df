package com.miberen.mapapp

import app.waypoints.MapOverlay

/**
 * Keeps the geo object overlay and its label overlay beyond one overlay manager (the map screen
 * holds it across configuration changes), so the shown objects survive a new manager.
 */
class GeoObjectHolder {
    private var objectOverlay: MapOverlay? = null
    private var labelOverlay: MapOverlay? = null

    fun getObjectOverlay(): MapOverlay? = objectOverlay

    fun setObjectOverlay(overlay: MapOverlay?) {
        objectOverlay = overlay
    }

    fun getLabelOverlay(): MapOverlay? = labelOverlay

    fun setLabelOverlay(overlay: MapOverlay?) {
        labelOverlay = overlay
    }
}

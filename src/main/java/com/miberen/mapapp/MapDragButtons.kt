package com.miberen.mapapp

import android.app.Activity

/**
 * The buttons that move the map of the given activity's map view.
 */
class MapDragButtons(activity: Activity, mapView: ScreenTileMapView2)

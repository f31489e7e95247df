package com.miberen.mapapp

/**
 * What the map screen's menus, panels and overlay lists ask of the map activity: the map view
 * and ids they act on, and the changes of load state, animation, selection and overlay state
 * they report back.
 */
interface MenuActionListener {

    fun getViewAt(index: Int): ScreenTileMapView2

    fun getTrackId(index: Int): Long

    fun getOverlayId(index: Int): Long

    fun resetOverlayState(overlay: Int)

    fun onLoadStateChanged(state: Int)

    fun onAnimationChanged(value: Int)

    fun onSelectionChanged(selectedIds: ArrayList<*>?)
}

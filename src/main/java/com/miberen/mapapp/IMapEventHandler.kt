package com.miberen.mapapp

import app.routes.CacheDownloader

/**
 * The map screen as the layer dialogs reach it: its map views, the base layer and the tiled
 * overlay each shows, and the changes of them the dialogs ask for. The screen implements
 * [setLayer] (load the layer and show it as base layer; false if it may not be shown) and
 * [setSelectedLayer] (the dialog's "manage layers" button, -1 for no layer).
 */
interface IMapEventHandler : MapEventHandler, MenuActionListener {

    fun getOverlayManager(): OverlayManager? = getOverlayManager(0)

    fun getMapViewHolder(index: Int = 0): MapViewHolder? = getViewAt(index)

    /** Id of the base layer of map view [index], -1 when none. */
    fun getLayerId(index: Int): Long = getViewAt(index).tiledMapLayer?.expirationMillis ?: -1L

    /** Id of the tiled overlay of map view [index], -1 when none. */
    fun getCheckedLayerId(index: Int): Long = getViewAt(index).tiledOverlay?.expirationMillis ?: -1L

    fun getActiveLayerId(): Long = getCheckedLayerId(0)

    /** -1 takes the tiled overlay off the map. */
    fun setCheckedLayer(layerId: Long) {
        if (layerId == -1L) resetOverlayState(0)
    }

    /** Shows [layerInfo] as tiled overlay of map view [index], or takes it off if it is shown. */
    fun toggleLayer(layerInfo: CacheDownloader.LayerInfo, index: Int) {
        if (getCheckedLayerId(index) == layerInfo.id) resetOverlayState(index) else onLayerSelected(layerInfo, index)
    }

    fun setLayer(layerInfo: CacheDownloader.LayerInfo, index: Int): Boolean

    fun setSelectedLayer(layerId: Long)
}

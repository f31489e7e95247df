/*
 * Map screen for this variant: refreshing map state opens the built-in layer dialog, and updating
 * overlays outlines the region bounds on the tiled layer.
 */
package com.miberen.mapapp

import android.view.Menu
import android.view.MenuItem
import app.dialog2.ConfirmDialog
import app.geo.DialogHelper

/**
 * The map display part of the app.
 */
class TeneriffaMapsActivity : BaseMapActivity(), ConfirmDialog.ConfirmListener {

    companion object {
        private const val TAG_LAYER_LIST_DLG = "layerToggle"
    }

    override fun addDrawerMenuItem(menu: Menu): MenuItem {
        return super.addDrawerMenuItem(menu)
    }

    override fun refreshMapState() {
        DialogHelper.show(this, BuiltInLayersPagerAdapter(), TAG_LAYER_LIST_DLG)
    }

    override fun updateOverlays() {
        // Does nothing while the map view has no tiled layer; otherwise the box spans that layer's
        // own zoom range.
        mapView.tiledMapLayer?.apply {
            showBbox(BoundsConstants.getBounds(), minZoomLevel, maxZoomLevel)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = super.onOptionsItemSelected(item)
}

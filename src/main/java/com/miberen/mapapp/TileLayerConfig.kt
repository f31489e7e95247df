package com.miberen.mapapp

/**
 * The settings of a layer whose tiles are drawn on the device ([LocalRenderedTileLayer.getLayerConfig]);
 * a [ConfigChangedListener] set on the layer hears when they change.
 */
interface TileLayerConfig {

    fun interface ConfigChangedListener {
        fun onConfigChanged(config: TileLayerConfig)
    }
}

package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader

/**
 * Compares two map layers: the map shows a layer with a second one drawn over it; beside each
 * other below it, a [CompareLayersFragment] picks the layer (mode 0) and one picks the overlay
 * (mode 1). The map starts on the map screen's last layer and position.
 */
class CompareMapsActivity : AppCompatActivity() {

    private lateinit var mapFragment: TileMapPreviewFragment
    private var mapStarted = false

    val mapView: ScreenTileMapView2
        get() = mapFragment.getMapEventHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_maps)
        mapFragment = supportFragmentManager.findFragmentById(R.id.compare_map) as? TileMapPreviewFragment
            ?: TileMapPreviewFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.compare_map, it)
                    .add(R.id.compare_layers_layer, CompareLayersFragment().apply { arguments = Bundle().apply { putInt("mode", 0) } })
                    .add(R.id.compare_layers_overlay, CompareLayersFragment().apply { arguments = Bundle().apply { putInt("mode", 1) } })
                    .commitNow()
            }
    }

    override fun onStart() {
        super.onStart()
        // the map's view is there once started
        if (mapStarted) return
        mapStarted = true
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val config = mapFragment.createConfig(this, prefs.getInt("map.lat", 0) / 1E6,
            prefs.getInt("map.lon", 0) / 1E6, prefs.getInt("map.zoom", 2))
        if (config == null) {
            finish()
            return
        }
        mapFragment.initMap(this, config)
    }

    fun setTiledLayer(layerInfo: CacheDownloader.LayerInfo) {
        CacheDownloader.getOrCreate(this).getTiledLayer(this, layerInfo.layerId)?.let { mapView.tiledMapLayer = it }
        // the overlay list leaves out the layer now shown
        (supportFragmentManager.findFragmentById(R.id.compare_layers_overlay) as? CompareLayersFragment)?.loadLayers()
    }

    fun setTiledOverlay(layerInfo: CacheDownloader.LayerInfo) {
        CacheDownloader.getOrCreate(this).getTiledLayer(this, layerInfo.layerId)?.let { mapView.tiledOverlay = it }
    }
}

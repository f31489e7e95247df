/*
 * Sets up a preview fragment and gives its map the layer, centre and zoom from the intent, or else
 * the fragment's own config. It then shows the track, or one segment of it, on that map. If
 * neither way yields a config, the activity stays empty.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.routes.CacheDownloader
import app.routes.TrackDatabase
import sensors.GeoPoint

/**
 * A whole-screen map of a track ("item_type" 1) or one of its segments (2, "segment"), "item_id"
 * the track, opened at the layer ("layer_id"), centre ("map_center") and zoom ("zoom") given.
 */
class MapPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.view.View.generateViewId() }
        setContentView(container)
        val frag = TileMapPreviewFragment()
        // commitNow attaches the fragment before initMap and showTrack run on it.
        supportFragmentManager.beginTransaction().replace(container.id, frag).commitNow()
        val layer = CacheDownloader.getOrCreate(this).getTiledLayer(this, intent.getLongExtra("layer_id", -1L))
        @Suppress("DEPRECATION")
        val center = intent.getParcelableExtra<GeoPoint>("map_center")
        // This config needs both the layer and the centre; zoom falls back to the layer's minimum
        // zoom.
        val cfg = if (layer != null && center != null) {
            TileMapPreviewFragment.MapPreviewConfig(layer, center.latitude, center.longitude, intent.getIntExtra("zoom", layer.minZoomLevel))
        } else {
            frag.createMapConfig(this)
        } ?: return
        frag.initMap(this, cfg)
        // The segment stays -1 unless item_type is 2.
        val segment = if (intent.getIntExtra("item_type", 1) == 2) intent.getIntExtra("segment", -1) else -1
        TrackDatabase.getOrCreate(this).getTrack(intent.getLongExtra("item_id", -1L), segment)?.let {
            frag.showTrack(it, center == null)
        }
    }
}

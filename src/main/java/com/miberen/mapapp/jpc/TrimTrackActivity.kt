/*
 * Shows a full-screen tile map restored from saved preferences, together with a title and a
 * circular progress view at the bottom of a padded column. onCreate reads the saved layer id,
 * centre and zoom once, then composes the map and the column inside ThemeWrapper. The activity
 * passes itself to the map as its callback, but every callback here has an empty body or returns
 * false, so map events cause no action in this screen.
 */
package com.miberen.mapapp.jpc

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.MapViewHolder
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import geo.Projection
import sensors.GeoPoint
import widgets.CircularProgressDrawView
import theme.ThemeWrapper

class TrimTrackActivity : ComponentActivity(), TileMapViewCallback {

    @Composable
    private fun ScreenTileMapViewComposable(
        layer: TiledMapLayer?,
        @Suppress("SameParameterValue") callback: TileMapViewCallback,
        @Suppress("SameParameterValue") centerLat: Double,
        @Suppress("SameParameterValue") centerLon: Double,
        @Suppress("SameParameterValue") zoomLevel: Int
    ) {
        // The factory builds the map view once, when the composable first enters composition,
        // hands it the storage root, layer and this callback, then the saved zoom and centre.
        AndroidView(factory = { ctx ->
            ScreenTileMapView2(ctx).also { mapView ->
                MapViewHolder.MapViewHelper.setup(
                    mapView,
                    ctx,
                    AppStorageHelper.getStorageRoot(ctx),
                    layer,
                    callback
                )
                // Zoom and centre are applied only here, in the factory, which runs once; because
                // AndroidView has no update block, later changes to these parameters would not
                // reach the existing view.
                mapView.setZoomLevel(zoomLevel)
                mapView.moveTo(centerLat, centerLon)
            }
        }, modifier = Modifier.fillMaxSize())
    }

    @Composable
    private fun TrimSliderComposable() {
        // No modifier is passed, so the view takes its own measured size rather than filling the
        // column.
        AndroidView(factory = { ctx ->
            CircularProgressDrawView(ctx)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mapDownloader = CacheDownloader.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The id is -1 when nothing was saved, and the layer may then be null, which is why the
        // layer parameter is nullable and the title falls back to "Trim Track".
        val layer = mapDownloader.getLayer(this, prefs.getLong("map.layer.id", -1), true)
        // The centre is stored as integers and converted to degrees; with no saved values both
        // default to 0, giving latitude 0 and longitude 0.
        val lat = GeoPoint.microToDegrees(prefs.getInt("map.lat", 0))
        val lon = GeoPoint.microToDegrees(prefs.getInt("map.lon", 0))
        // Zoom level 12 is used when no zoom has been saved.
        val zoom = prefs.getInt("map.zoom", 12)

        setContent {
            ThemeWrapper {
                ScreenTileMapViewComposable(
                    layer = layer,
                    callback = this,
                    centerLat = lat,
                    centerLon = lon,
                    zoomLevel = zoom
                )

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(layer?.getLabel(this@TrimTrackActivity) ?: "Trim Track")
                    // The weighted spacer takes all the height left in the padded column, which
                    // pushes the progress view to the bottom edge.
                    Spacer(Modifier.weight(1f))
                    TrimSliderComposable()
                }
            }
        }
    }

    override fun onViewAttached(view: MapViewHolder) {
    }

    override fun onZoomLevelChanged(newZoomLevel: Int) {
    }

    override fun onHeadingChanged(heading: Float) {
    }

    override fun onOverzoomChanged(overzoomFactor: Float) {
    }

    /**
     * Every touch handler here returns false, so this activity handles no taps, long gestures or
     * scrolls itself.
     */
    override fun onDoubleTap(event: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }

    override fun onMotionEvent(event: MotionEvent) {
    }

    override fun onProjectionChanged(newProjection: Projection) {
    }

    override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        return false
    }
}

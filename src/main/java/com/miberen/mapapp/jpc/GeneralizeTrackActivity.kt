/*
 * Loads the track whose id comes from the intent into GeneralizeTrackViewModel and shows a spinner
 * until the view model's route and info states are both set. Once they are, it shows a tile map
 * centred on info's coordinates and zoom, a tab row of DpMode options and a card with point count
 * and distance from metricsState. The map view built by the AndroidView factory is kept in
 * mapView; when onViewAttached fires, a TrackOverlay is added to that view, handed to the view
 * model, and reset is called. Picking a tab writes dpMode, which relaunches an effect that calls
 * reset again and shows a toast.
 */
package com.miberen.mapapp.jpc

import android.os.Bundle
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.MapViewHolder
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.jpc.GeneralizeTrackViewModel.DpMode
import app.routes.CacheDownloader
import overlay.TrackOverlay
import geo.Projection
import theme.Colors
import theme.ThemeWrapper
import app.geo.UnitConverter

class GeneralizeTrackActivity : ComponentActivity(), TileMapViewCallback {

    /**
     * Null until the AndroidView factory runs. onViewAttached uses a safe call on it, so with no
     * view the overlay is not added to a map but is still passed to setOverlay.
     */
    private var mapView: ScreenTileMapView2? = null
    private val viewModel by viewModels<GeneralizeTrackViewModel>()

    @Composable
    private fun RowLabelAndValue(label: String, value: String) {
        // The weighted Spacer takes all spare width, so the label sits at the start and the value
        // at the end of the row.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(text = label)
            Spacer(modifier = Modifier.weight(1f))
            Text(text = value)
        }
    }

    @Composable
    private fun ScreenTileMapViewComposable(
        layer: TiledMapLayer,
        tileMapViewCallback: TileMapViewCallback,
        cX: Double,
        cY: Double,
        zoomLevel: Int
    ) {
        // AndroidView runs the factory only when it creates the view and there is no update block,
        // so cX, cY, zoomLevel and layer take effect only at creation. Later changes to these
        // arguments do not reach the view.
        AndroidView(
            factory = { ctx ->
                ScreenTileMapView2(ctx).apply {
                    // Kept so onViewAttached can add the track overlay to the view that the
                    // AndroidView factory created; initialize calls it.
                    mapView = this
                    initialize(
                        ctx,
                        AppStorageHelper.getStorageRoot(ctx),
                        layer,
                        tileMapViewCallback,
                        cX,
                        cY,
                        zoomLevel
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    @Composable
    fun DPOptionsTabRow() {
        // The selected index is the enum ordinal. This matches the tab index because the tabs are
        // built from DpMode.entries in declaration order.
        val selectedTabIndex = viewModel.dpMode.value.ordinal
        Column(Modifier.fillMaxWidth()) {
            TabRow(selectedTabIndex) {
                // idx equals each entry's ordinal, so exactly one tab, the one for the current
                // dpMode, is marked selected.
                DpMode.entries.forEachIndexed { idx, dpMode ->
                    Tab(
                        selected = selectedTabIndex == idx,
                        onClick = {
                            viewModel.dpMode.value = dpMode
                        },
                        text = {
                            Text(text = dpMode.label(this@GeneralizeTrackActivity))
                        }
                    )
                }
            }

            // Every mode takes this branch. It runs when DPOptionsTabRow first composes and
            // each time dpMode changes, for example after a tab click.
            LaunchedEffect(viewModel.dpMode.value) {
                when (viewModel.dpMode.value) {
                    DpMode.None, DpMode.DP1, DpMode.DP2, DpMode.DP3 -> {
                        // reset is called before the toast. The toast text is the label of the
                        // mode that triggered this run of the effect.
                        viewModel.reset()
                        Toast.makeText(
                            this@GeneralizeTrackActivity,
                            viewModel.dpMode.value.label(this@GeneralizeTrackActivity),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is absent, -1 is passed to load unchanged.
        val trackId = intent.getLongExtra("trackId", -1)
        viewModel.load(this, trackId)
        // The layer id comes from the default shared preferences and falls back to -1L. The !!
        // makes onCreate throw if getLayer returns null.
        val mapLayer: TiledMapLayer = CacheDownloader.getInstance(this)
            .getLayer(
                this,
                PreferenceManager.getDefaultSharedPreferences(this).getLong("map.layer.id", -1L),
                true
            )!!

        setContent {
            ThemeWrapper {
                Surface {
                    val routeValue = viewModel.routeState.value
                    val info = viewModel.infoState.value
                    // The map and controls appear only when both states are non-null. If either is
                    // null, only the progress indicator is shown.
                    if (routeValue == null || info == null) {
                        CircularProgressIndicator(modifier = Modifier.width(64.dp))
                    } else {
                        ScreenTileMapViewComposable(
                            mapLayer,
                            this,
                            info.first.latitude,
                            info.first.longitude,
                            info.second.toInt()
                        )

                        Column(modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)) {
                            DPOptionsTabRow()
                            // The weighted Spacer pushes the metrics card to the bottom of the
                            // full-size column, below the tab row.
                            Spacer(modifier = Modifier.weight(1f))
                            // The card is shown only while metricsState is non-null. It takes half
                            // the screen width and lists the point count and the formatted
                            // distance.
                            viewModel.metricsState.value?.let { metrics ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth(.5f)
                                        .background(
                                            Color(
                                                ContextCompat.getColor(
                                                    this@GeneralizeTrackActivity,
                                                    Colors.cardBackground
                                                )
                                            ), RoundedCornerShape(4.dp)
                                        )
                                        .padding(8.dp)
                                ) {
                                    RowLabelAndValue(getString(StringIds.pointCount), metrics.count.toString())
                                    RowLabelAndValue(
                                        getString(StringIds.strDist),
                                        UnitConverter.formatDistance(metrics.distance, null)
                                            .format(this@GeneralizeTrackActivity)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called through TileMapViewCallback after initialize, which the factory runs after assigning
     * mapView, so mapView already refers to this view here.
     */
    override fun onViewAttached(view: MapViewHolder) {
        // draw the track on the map and hand the overlay to the view model
        val trackOverlay = TrackOverlay(
            this,
            MapIconProvider.IconEntry.TrackStart,
            MapIconProvider.IconEntry.TrackEnd,
            ContextCompat.getColor(this, ColorIds.trackColor),
            resources.getDimension(DimenIds.trackLineWidth)
        )
        this.mapView?.addOverlay(trackOverlay)
        viewModel.setOverlay(trackOverlay)
        // reset runs after setOverlay, so the view model already holds the new overlay when it
        // runs. The tab effect makes the same call whenever dpMode changes.
        viewModel.reset()
    }

    /**
     * Projection, zoom, overzoom and heading changes and raw motion events are ignored by this
     * screen.
     */
    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onOverzoomChanged(overzoomFactor: Float) {}

    override fun onHeadingChanged(heading: Float) {}

    override fun onMotionEvent(event: MotionEvent) {}

    /**
     * Like the two tap callbacks below, this returns false in every case and does nothing else.
     */
    override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        return false
    }
}

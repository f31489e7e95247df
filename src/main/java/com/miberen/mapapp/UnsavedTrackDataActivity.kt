/*
 * Shows a recorded but unsaved track as a map preview plus its date, duration and distance, with
 * buttons to save it, run a track action or start tracking. Each resume creates a connector to the
 * tracking service, and its bound callback stores the binder that the two tracking buttons use.
 * Pause unbinds that connector. Track data is loaded on an IO thread, then drawn and formatted on
 * the main thread.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.UnitConverter
import app.routes.TrackViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.TrackSummary

class UnsavedTrackDataActivity : TrackingActivity(), TrackingServiceConnector.BoundListener {

    companion object {}

    /**
     * The binder is stored here once the connector binds. Until then, the tracking buttons skip
     * their service call and only close the screen.
     */
    override fun onServiceBound(service: TrackingService.TrackingBinder) {
        trackingService = service
    }

    /**
     * A new connector is made on every resume and unbound on pause, so the binding lasts only
     * while the screen is in the foreground.
     */
    private var tracker: TrackingServiceConnector? = null

    private lateinit var mapFragment: TileMapPreviewFragment

    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.activity_unsaved_track_data)

        tvDate = findViewById(AppResourceIds.tv_date)
        tvDuration = findViewById(AppResourceIds.tv_duration)
        tvDistance = findViewById(AppResourceIds.tv_distance)

        // opens the save dialog without its discard button
        findViewById<Button>(AppResourceIds.bt_save).setOnClickListener {
            DialogHelper.showDialog(this, SaveTrackDialogFragment().apply {
                arguments = Bundle().apply {
                    // With this flag set, the dialog is opened without its discard button.
                    putBoolean("hide_dscrd_bt", true)
                }
            })
        }

        findViewById<Button>(AppResourceIds.bt_track_action).setOnClickListener {
            trackingService?.apply {
                TrackingPermissionHelper.launchTrackAction(this@UnsavedTrackDataActivity, this, TrackingService.RECORDING_TRACK_ID)
            }
            // The screen closes even when no service was bound and nothing was launched.
            finish()
        }

        findViewById<Button>(AppResourceIds.bt_start_tracking).setOnClickListener {
            trackingService?.apply {
                TrackingPermissionHelper.startTrackingIfReady(this@UnsavedTrackDataActivity, this)
            }
            finish()
        }

        // Any error while finding or setting up the map fragment is logged and not rethrown, so
        // the rest of the screen still loads.
        try {
            mapFragment = supportFragmentManager.findFragmentById(AppResourceIds.map_preview_fragment) as TileMapPreviewFragment
            // If no config is returned, initMap is not called. Otherwise the controls and overlays
            // are turned off to leave a plain preview.
            val mapCfg = mapFragment.createMapConfig(this)?.apply {
                setShowZoomControls(false)
                setShowScaleBar(false)
                setShowCompass(false)
                setShowTileInfo(false)
                setShowOverlays(false)
            }

            mapCfg?.also {
                mapFragment.initMap(this, it)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        tracker?.unbind()
    }

    override fun onResume() {
        super.onResume()

        tracker = TrackingServiceConnector(this@UnsavedTrackDataActivity, this)

        // The coroutine runs on Main, so the view updates after withContext happen on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            val vm = TrackViewModel[this@UnsavedTrackDataActivity]
            // the recorded track and its summary are loaded off the main thread
            val (track, summary) = withContext(Dispatchers.IO) {
                // A summary is built only when a track exists. A null track leaves both values
                // null and the views unchanged.
                vm.getRecordedTrack().let { track ->
                    Pair(track, track?.let {
                        TrackSummary(it)
                    })
                }
            }

            track?.also {
                mapFragment.showTrack(it, true)
            }


            summary?.also {
                tvDate.text = DateFormatter.formatDate(summary.getStartTime())
                tvDuration.text = UnitConverter.formatElapsedTime(summary.getDuration())
                tvDistance.text = UnitConverter.formatDistance(summary.getDistance(), null).formatWithValue(this@UnsavedTrackDataActivity)
            }

        }
    }


}

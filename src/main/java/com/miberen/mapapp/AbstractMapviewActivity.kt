/*
 * Base activity for a map screen that turns tracking-service state, network changes and overlay
 * loading into updates of the map view and the controls around it. onTrackingStateChanged tests
 * the state integer with BitFlags, picks a map mode, decides whether to follow the location,
 * raises the zoom, toggles gesture handling and refreshes the status view and the location-sync
 * and north-up buttons. Auto-centering lives in autoCenter and is switched by updateAutoCenter,
 * which recenters on lastLocation and relabels the sync button. Overlay loading and centering
 * compute on Dispatchers.Default inside Main-scoped coroutines and touch views only after
 * ActivityState.isAlive passes. The lateinit views must be assigned before any of these methods
 * run.
 */
package com.miberen.mapapp

import android.content.SharedPreferences
import android.location.Location
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.RemoteException
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import dialog.DialogResultListener
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import sensors.GeoPoint3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.ActivityState
import app.geo.BitFlags
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ViewAnimator2

/**
 * Implements the callbacks of the dialogs, layer selector, map menu, preference changes, tracking
 * state and tile loading, so this one instance receives all of their results.
 */
abstract class AbstractMapviewActivity : DrawerActivity(), TileMapViewCallback, MapViewHost,
    LayerSelector.Callback, MapMenu.Callback, SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.Callback, ChoiceDialogFragment.Callback, NameInputDialogFragment.Callback,
    EnterMultiTextDialogFragment.Callback, UnitPickerDialog.Callback, DialogResultListener,
    TrackingStateObserver, TiledMapLayer.LoadListener {

    private lateinit var attributionContainer: LinearLayout
    private lateinit var tvZoomScale: TextView
    private lateinit var tvOverZoom: TextView
    private lateinit var statusContainer: View
    private lateinit var statusPgrBar: AProgressbar
    private lateinit var statusTV: TextView
    private lateinit var northUpButton: NorthUpButton
    /**
     * Read only by initDatafieldContainer to choose Top over Bottom for a horizontal container, so
     * it must be set before the first inflation; later calls return early.
     */
    private var datafieldsAtTop = false
    lateinit var mapContainer: RelativeLayout
    /**
     * Used by updateAutoCenter to jump back to the last fix when auto-center is re-enabled; while
     * null, re-enabling does not move the map.
     */
    private var lastLocation: Location? = null
    lateinit var zoomControls: SMZoomControls
    private var lastTimestamp = 0L
    private var datafieldContainer: OnMapDatafieldContainer? = null
    /**
     * Copied from the stub's layout height at inflation, so for a vertical container it is the
     * stub's existing height rather than the computed extent.
     */
    private var datafieldHeight = 0f
    private var overlayManager: MapOverlayManager? = null
    private var gestureHandler: MapTouchHandler? = null
    private lateinit var locationSyncButton: FadeButton
    /**
     * Reset to false at the start of each onTrackingStateChanged and set again by the flagged
     * modes; it decides which sync-button update runs there.
     */
    private var trackingModeActive = false
    private var autoCenter = true
    private var rotateMap = true
    /**
     * Lazy, so one callback object is created on first access and every later access yields that
     * same instance.
     */
    private val networkCallback by lazy { NetworkStateCallback() }

    companion object {
        /**
         * Lives in the companion object, so a layer state can be handed to setInstance without an
         * activity instance.
         */
        fun applyLayerState(state: LayerState) {
            setInstance(state)
        }
    }

    /**
     * Map center together with a zoom level.
     */
    class CenterZoom(val center: GeoPoint3, val zoomLevel: Int)

    /**
     * Swipe directions.
     */
    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Switches the map between offline and online mode when the network changes.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Coming online also refreshes the map view; losing the network only flags offline mode
         * and leaves the current drawing as is.
         */
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.refresh()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * No-op when the value is unchanged. Enabling with a known lastLocation recenters and uses
     * postInvalidate, which may be called off the UI thread. The label is changed only when the
     * gesture handler reports that its matching label is shown, and enabling ends in
     * updateLocationSyncButton while disabling ends in updateLocationSyncButton2.
     */
    private fun updateAutoCenter(enable: Boolean) {
        if (autoCenter != enable) {
            autoCenter = enable
            val loc = lastLocation
            if (enable && loc != null) {
                mapView.setMapCenter(loc)
                mapView.postInvalidate()
            }

            // autoCenter was just set to enable, so this branch follows the same choice as the
            // enable parameter.
            if (autoCenter) {
                if (gestureHandler?.showsCenterLabel() == true) {
                    locationSyncButton.setText(R.string.s_label_center_center)
                }
            } else {
                if (gestureHandler?.showsAutoCenterLabel() == true) {
                    locationSyncButton.setText(R.string.autocenter)
                }
            }

            if (enable) {
                this.updateLocationSyncButton()
            } else {
                this.updateLocationSyncButton2()
            }
        }
    }

    /**
     * Leaves autoCenter unchanged when there is no service, when state() returns 0, or when the
     * remote call throws. Only a nonzero state clears it, and it does so directly, skipping the
     * relabel and button updates of updateAutoCenter.
     */
    private fun disableAutoCenterIfIdle() {
        try {
            if (trackingService == null) {
                return
            }
            if (trackingService?.state() == 0) {
                return
            }
        } catch (e: RemoteException) {
            Logger.report(e)
            return
        }

        if (autoCenter) {
            autoCenter = false
        }
    }

    /**
     * Returns false if a dialog had to be shown for the current tracking state.
     */
    private fun confirmTrackingState(): Boolean {
        // A missing service counts as confirmed, and a RemoteException is logged and also ends in
        // true; a null state from the safe call is treated as 0.
        if (trackingService == null) {
            return true
        }
        try {
            val state = trackingService?.state() ?: 0
            if (TrackingStateDialog.isRequiredFor(state)) {
                DialogHelper.showDialog(this, TrackingStateDialog())
                return false
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
        return true
    }

    /**
     * Old attribution views are replaced only when the layer supplies a new view; otherwise the
     * container is hidden and keeps its old children.
     */
    private fun showAttribution(tiledMapLayer: TiledMapLayer) {
        val attrView = tiledMapLayer.createView(this, attributionContainer, layoutInflater)
        if (attrView != null) {
            attributionContainer.removeAllViews()
            attributionContainer.addView(attrView)
            attributionContainer.visibility = View.VISIBLE
        } else {
            attributionContainer.visibility = View.GONE
        }
    }

    /**
     * The visibility check runs on the caller's thread, while the fade itself is posted to the UI
     * thread.
     */
    private fun hideOnUiThread(view: View) {
        if (view.visibility != View.GONE) {
            runOnUiThread { ViewAnimator2.fadeOut(this, view) }
        }
    }

    private fun updateStatusView(flags: Int) {
        // The 54 test runs before the 256 test, so when both pass the searching text with an
        // indeterminate bar wins; when neither passes a visible container fades out.
        if (BitFlags.hasFlag(flags, 54)) {
            statusTV.setText(R.string.status_searching)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.VISIBLE
            statusPgrBar.setIndeterminate(true)
            ViewAnimator2.fadeIn(this, statusContainer)
        } else if (BitFlags.hasFlag(flags, 256)) {
            statusTV.setText(R.string.status_paused)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.GONE
            ViewAnimator2.fadeIn(this, statusContainer)
        } else {
            if (statusContainer.visibility != View.GONE) {
                ViewAnimator2.fadeOut(this, statusContainer)
            }
        }
    }

    /**
     * The tag keeps at most one fragment added. If the container id is not found, mapContainer's
     * own id is used. An existing fragment only gets updateLayer, and a null layer leaves it
     * unchanged; a newly added fragment is not given the layer here.
     */
    private fun updateOverlayStateFragment(show: Boolean, layer: TiledMapLayer?) {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag("frg_toverlay_state")
        if (show) {
            val containerView = mapContainer.findViewById<View>(R.id.overlay_state_container) ?: mapContainer
            val id = containerView.id
            if (fragment != null) {
                if (layer != null) {
                    (fragment as TiledOverlayStateFragment).updateLayer(layer)
                }
                return
            }
            fm.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .add(id, TiledOverlayStateFragment(), "frg_toverlay_state")
                .commit()
        } else {
            if (fragment == null) {
                return
            }
            fm.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * A null provider leaves the map unchanged.
     */
    private fun zoomToBounds(provider: MapBoundsProvider?) {
        if (provider != null) {
            setMapCenterAndZoom(provider.getBoundingBox(), provider.getMapWidth(), provider.getMapHeight())
        }
    }

    /**
     * mapMode is set to Track by 128 first and then overwritten by the first match of 512, 1024,
     * 2048 or 4096. Example: a state passing both 128 and 2048 ends with Navigation,
     * followLocation true from 128 and navigating true.
     */
    private fun onTrackingStateChanged(state: Int, oldState: Int) {
        optionsMenu?.close()
        trackingModeActive = false
        var mapMode = ModeKeyResolver.MapMode.Undefined
        overlayManager?.onTrackingStateChanged(trackingService, state, oldState)

        var followLocation: Boolean
        if (BitFlags.hasFlag(state, 128)) {
            mapMode = ModeKeyResolver.MapMode.Track
            trackingModeActive = true
            followLocation = true
        } else {
            BitFlags.hasFlag(state, 256)
            followLocation = false
        }
        updateStatusView(state)

        var navigating = false
        var locating = false
        if (BitFlags.hasFlag(state, 512)) {
            mapMode = ModeKeyResolver.MapMode.Goto
            trackingModeActive = true
            followLocation = true
        } else if (BitFlags.hasFlag(state, 1024)) {
            mapMode = ModeKeyResolver.MapMode.P2PRouteNavigation
            // The zoom is only ever raised to 16, never lowered, and only if the current layer can
            // reach level 16.
            if (mapView.zoomLevel < 16) {
                val tiledMapLayer = mapView.tiledMapLayer
                if (tiledMapLayer != null && tiledMapLayer.maxZoomLevel >= 16) {
                    zoomToLevel(16)
                }
            }
            trackingModeActive = true
            followLocation = true
        } else if (BitFlags.hasFlag(state, 2048)) {
            mapMode = ModeKeyResolver.MapMode.Navigation
            if (mapView.zoomLevel < 16) {
                val tiledMapLayer = mapView.tiledMapLayer
                if (tiledMapLayer != null && tiledMapLayer.maxZoomLevel >= 16) {
                    zoomToLevel(16)
                }
            }
            trackingModeActive = true
            navigating = true
        } else if (BitFlags.hasFlag(state, 4096)) {
            mapMode = ModeKeyResolver.MapMode.LocateMe
            trackingModeActive = true
            locating = true
        }

        // Pushes the service's current location at once, so the map reflects the new mode without
        // waiting for the next fix; a failed remote call is logged and skipped.
        if (followLocation || navigating) {
            try {
                val location = trackingService?.currentLocation()
                if (location != null) {
                    onLocationUpdate(location, null, false)
                }
            } catch (e: RemoteException) {
                Logger.report(e)
            }
        }

        // The boolean is true whenever any of follow, navigate or locate applies.
        maybeRecordDatafield(state, navigating || followLocation || locating, mapMode)
        toggleInfoVisibility(state)

        // The gesture handler is toggled only when the 2112 test differs between old and new
        // state; enabling it also marks tracking mode active.
        if (maskChanged(state, oldState, 2112)) {
            if (BitFlags.hasFlag(state, 2112)) {
                gestureHandler?.enable()
                trackingModeActive = true
            } else {
                gestureHandler?.disable()
            }
        }
        invalidateOptionsMenu()

        if (trackingModeActive) {
            if (autoCenter) {
                updateLocationSyncButton()
            } else {
                updateLocationSyncButton2()
            }
            updateNorthUpButton()
            northUpButton.setNorthUpMode(!rotateMap)
        } else {
            updateLocationSyncButton()
        }

        // Applies only while the preference is on (default true): state 0 routes the volume keys
        // to the ring stream, any other state to the notification stream.
        if (preferences.getBoolean("cb_beep_on_fix", true)) {
            volumeControlStream = if (state == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION
        }
    }

    /**
     * Idempotent: the stub is inflated once and later calls return at the null check.
     */
    private fun initDatafieldContainer() {
        if (datafieldContainer != null) {
            return
        }
        val stub = findViewById<ViewStub>(R.id.stub_datafields)
        val params = stub.layoutParams as ViewGroup.MarginLayoutParams
        val res = resources
        val vertical = res.getBoolean(R.bool.datafields_vertical)
        val size = OnMapDatafieldContainer.calcSize(this)
        params.topMargin = res.getDimensionPixelOffset(R.dimen.datafields_margin_top)
        val extent = size.extent
        // vertical containers are sized by width, horizontal ones by height
        if (vertical) {
            params.width = extent
        } else {
            params.height = extent
        }
        datafieldHeight = params.height.toFloat()
        val container = stub.inflate() as OnMapDatafieldContainer
        datafieldContainer = container
        // Vertical containers always sit on the left; only horizontal ones consult
        // datafieldsAtTop.
        datafieldContainer?.positionInfo = if (vertical) {
            ViewAnimator2.Side.Left
        } else if (datafieldsAtTop) {
            ViewAnimator2.Side.Top
        } else {
            ViewAnimator2.Side.Bottom
        }
        datafieldContainer?.setOnClickListener { openTripMaster() }
        setDatafieldsVisible(true)
    }

    private fun loadOverlayItems(ids: LongArray) {
        // The scope is a new one not tied to the activity lifecycle, so the isAlive check guards
        // the view work; a null manager or empty list applies nothing.
        CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.Default) {
                overlayManager?.loadItems(this@AbstractMapviewActivity, ids)
            }
            if (ActivityState.isAlive(this@AbstractMapviewActivity) && list != null && list.isNotEmpty()) {
                applyOverlayList(list)
            }
        }
    }

    /**
     * Shows the given layer as tiled overlay, or removes the overlay if it is already shown.
     */
    private fun toggleTiledOverlay(layer: TiledMapLayer?): Boolean {
        // Example: with layer 5 shown, passing layer 5 removes it and returns false, passing layer
        // 7 replaces it and returns true, and passing null removes any overlay and returns false.
        val tiledOverlay = mapView.tiledOverlay
        if (layer != null && (tiledOverlay == null || tiledOverlay.layerId != layer.layerId)) {
            setTiledOverlay(layer)
            mapView.refresh()
            return true
        }
        setTiledOverlay(null)
        mapView.refresh()
        return false
    }

    private fun showOverlayItem(id: Long, type: Int, zoomTo: Boolean) {
        // Without an overlay manager it returns at once, leaving any progress fragment open.
        val manager = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bbox = withContext(Dispatchers.Default) {
                manager.loadItem(this@AbstractMapviewActivity, id, type, zoomTo)
            }
            if (ActivityState.isAlive(this@AbstractMapviewActivity)) {
                dismissProgressFragment()
                if (zoomTo && bbox != null) {
                    // -1 is passed through to zoomToBbox unchanged.
                    zoomToBbox(bbox, -1)
                }
                mapView.invalidate()
            }
        }
    }

    /**
     * Example: scale 1.5 shows "1.5x" and overZoom 2 fades in "+2"; a scale of exactly 1.0 or an
     * overZoom of 0 hides the label with INVISIBLE, keeping its layout space.
     */
    private fun updateZoomIndicators(scale: Float, overZoom: Int) {
        if (scale > 1.0f) {
            tvZoomScale.text = "${scale}x"
            tvZoomScale.visibility = View.VISIBLE
        } else {
            tvZoomScale.visibility = View.INVISIBLE
        }
        if (overZoom > 0) {
            tvOverZoom.text = "+$overZoom"
            ViewAnimator2.fadeIn(this, tvOverZoom)
        } else {
            tvOverZoom.visibility = View.INVISIBLE
        }
    }

    /**
     * invalidate must run on the UI thread, so the returned Runnable has to be posted there.
     */
    private fun createCenterRunnable(point: GeoPoint3): Runnable {
        return Runnable {
            mapView.setMapCenter(point)
            mapView.invalidate()
        }
    }

    /**
     * Null items return before any work. Auto-center may be cleared before the center is computed,
     * and a null result leaves the map where it is.
     */
    private fun centerOnItems(items: List<*>?) {
        if (items == null) {
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            disableAutoCenterIfIdle()
            val centerZoom = withContext(Dispatchers.Default) {
                overlayManager?.calcCenterZoom(items)
            }
            if (ActivityState.isAlive(this@AbstractMapviewActivity) && centerZoom != null) {
                val view = mapView
                view.setMapCenter(centerZoom.center)
                view.applyZoomLevel(centerZoom.zoomLevel)
                view.invalidate()
            }
        }
    }
}

package com.miberen.mapapp

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import dialog.ConfirmDialog
import dialog.DialogCallback
import app.dialog2.EnterMultiTextDialogFragment
import dialog.HintDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.ChoiceDialogFragment
import app.dialog2.UnitPickerDialog
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import geo.BoundingBox
import geo.GeoPoint
import geo.GeoPoint3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.ActivityState
import app.geo.BitFlags
import model.FragmentHelper
import model.LogHelper
import app.geo.ViewAnimator2
import overlay.WaypointOverlay
import theme.AnimRes

abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointListFragment.WaypointSelectionListener, TrackListFragment.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener, ConfirmDialog.ConfirmListener,
    NameInputDialogFragment.NameResultListener, EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    ChoiceDialogFragment.ItemSelectListener, UnitPickerDialog.UnitPickerListener,
    DialogCallback, MapLocationCallback, TiledMapLayer.LoadListener {

    private lateinit var attributionContainer: LinearLayout
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher
    private lateinit var seekbarOverlayOpacity: WideSeekbar
    private var footerText: TextView? = null
    private lateinit var northUpButton: NorthUpButton
    lateinit var mapContainer: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls
    private var alwaysShowScale = false
    private var overlayManager: OverlayManager? = null
    private var gestureHandler: MapTouchHandler? = null
    private var hasValidCenter = false
    private var isCenterLocked = false
    private lateinit var locationSyncButton: FadeButton
    private var lastRequestTime: Long = 0
    private var datafieldShowing = false
    private var stateFlag = false
    private val pendingRunnables = ArrayList<Runnable>()
    private var trackUp = true
    private val deferredState: Lazy<*>

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Regaining a network also redraws the map, so tiles skipped while offline can load.
            // Losing it only sets the offline flag.
            mapView.setOffline(false)
            mapView.redraw()
        }
        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }
        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private fun createSearchResultsRunnable(searchResults: List<Any>): Runnable {
        return Runnable { showSearchResults(searchResults) }
    }

    private fun enableTrackingServiceActionButtons() {
        showViewOnUiThread(locationSyncButton)
    }

    private fun handleLocateRequest() {
        // Without the data field, the request goes to the permission helper. With it,
        // auto-centering is turned back on.
        if (!datafieldShowing) {
            TrackingPermissionHelper.handleTrackingAction(this, trackingService)
        } else {
            updateAutoCenter(true)
        }
    }

    private fun showMapLocationMarker(
        gp: GeoPoint3,
        label: String = getString(R.string.map_location),
        zoom: Int = 12
    ) {
        val point = GeoPoint(gp)
        // The marker moves only if the manager holds this overlay, but the map is recentered and
        // zoomed either way.
        val locationOverlay = overlayManager?.getOverlay(25) as WaypointOverlay?
        locationOverlay?.position = point
        val view = mapView
        view.setMapCenter(gp)
        view.setZoomLevel(zoom)
        view.invalidate()
        gestureHandler?.showGeoPointSheet(point)
    }

    private fun createWaypointsRunnable(wPoints: List<Any>): Runnable {
        return Runnable { loadMapCenter(wPoints) }
    }

    private fun panMap(direction: Direction) {
        val timeNow = System.currentTimeMillis()
        // presses more than 500 ms apart pan by a quarter of the view, quicker repeats by a sixteenth
        val intermediate = (timeNow - lastRequestTime) > 500
        // A view 1080 px wide pans 270 px on a press more than 500 ms after the last one, and 67.5
        // px on a quicker repeat.
        val ratio = if (intermediate) 4f else 16f

        val dx = when (direction) {
            Direction.LEFT -> -mapView.width / ratio
            Direction.RIGHT -> mapView.width / ratio
            else -> 0f
        }
        val dy = when (direction) {
            Direction.UP -> -mapView.height / ratio
            Direction.DOWN -> mapView.height / ratio
            else -> 0f
        }
        mapView.panBy(dx, dy, intermediate)
        // Only quick repeats are invalidated here; a slower press relies on panBy with
        // intermediate set to true.
        if (!intermediate) {
            mapView.invalidate()
        }
        // The timestamp is updated on every press, so a steady run of presses under 500 ms apart
        // keeps using the small step.
        lastRequestTime = timeNow
    }

    private fun createWaypointIdsRunnable(ids: LongArray): Runnable {
        return Runnable { loadTracks(ids) }
    }

    /**
     * Shows the overlay opacity control for a layer of type BaseLayerAndOverlay or hides it
     * otherwise.
     */
    private fun updateOverlayVisibility(layer: TiledMapLayer?) {
        val v: View
        if (layer != null && layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
            overlayOpacitySeekbarSetup(layer)
            v = viewSwitcherOverlayOpacity
        } else {
            v = viewSwitcherOverlayOpacity
        }
        // Any layer that is null or not BaseLayerAndOverlay hides the opacity switcher.
        v.visibility = if (layer != null && layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) View.VISIBLE else View.GONE
    }

    private fun overlayOpacitySeekbarSetup(layer: TiledMapLayer) {
        seekbarOverlayOpacity.setLabel(layer.getLabel(this))
        (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).value =
            layer.opacity
    }

    private fun removeFragmentByTags(vararg tags: String): Boolean {
        for (t in tags) {
            val f = supportFragmentManager.findFragmentByTag(t)
            if (f != null) {
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                                AnimRes.enter,
                                AnimRes.exit
                        ).remove(f).commit()
                // Only the first tag that has a fragment is removed. Later tags are not looked at
                // once one removal is committed.
                return true
            }
        }
        return false
    }

    private fun showWaypointMarkers(ids: LongArray, zoom: Boolean) {
        // Empty ids return before any coroutine is started.
        if (ids.isEmpty()) {
            return
        }
        // The manager is captured once, so the background block works on the same instance even if
        // the field changes.
        val manager = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.Default) {
                manager.addWaypoints(this@BaseMapActivity2, ids, zoom)
            }
            // The activity may have been destroyed while the waypoints loaded, so views are
            // touched only if it is still alive.
            if (!ActivityState.isAlive(this@BaseMapActivity2)) {
                return@launch
            }
            if (zoom && bbox != null) {
                zoomToBbox(bbox, -1)
            }
            mapView.invalidate()
        }
    }

    private fun isTrackingAvailable(): Boolean {
        // A null service reads as flags 0, so the check fails unless the center is locked and the
        // service reports the flags.
        return isCenterLocked && BitFlags.isSet(trackingService?.flags ?: 0, 384)
    }

    private fun isTrackingStopped(): Boolean {
        if (trackingService != null) {
            try {
                // A null service, flags of exactly zero, or a RemoteException while reading the
                // flags all count as stopped.
                return trackingService?.flags == 0
            } catch (e: RemoteException) {
                LogHelper.logException(e)
            }
        }
        return true
    }

    private fun onLocateClick(view: View) {
        handleLocateRequest()
    }

    private fun zoomToItems(ids: LongArray) {
        val manager = overlayManager ?: return
        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.Default) {
                manager.getBoundingBox(ids)
            }
            // The bounding box is computed off the main thread, so the activity is checked before
            // the map is zoomed.
            if (ActivityState.isAlive(this@BaseMapActivity2)) {
                if (bbox != null) {
                    zoomToBbox(bbox, -1)
                }
                // Exactly one id may select that item. Zero or several ids clear the selection,
                // even when no bounding box was found.
                if (ids.size == 1) {
                    val service = trackingService
                    if (service != null) {
                        // a single item is only selected while none of these tracking states is active
                        if (!BitFlags.isSet(service.flags, 3168)) {
                            getRouteHelper()?.selectItem(ids.first())
                        }
                    }
                } else {
                    getRouteHelper()?.clearSelection()
                }
            }
        }
    }

    private fun showWaypointMarkersIfNotEmpty(ids: LongArray?, zoom: Boolean) {
        if (ids != null && ids.isNotEmpty()) {
            showWaypointMarkers(ids, zoom)
        }
    }

    private fun showViewOnUiThread(view: View) {
        // A view that is already visible is left as it is, and nothing is posted to the UI thread.
        if (view.visibility != View.VISIBLE) {
            runOnUiThread {
                attachView(this, view)
            }
        }
    }

    private fun runWhenReady(runnable: Runnable) {
        // Until a valid center exists, runnables are queued in pendingRunnables in the order they
        // arrive instead of running at once.
        if (hasValidCenter) {
            runnable.run()
        } else {
            pendingRunnables.add(runnable)
        }
    }

    private fun showLocationMarkerAsync(gp: GeoPoint3) {
        showMapLocationMarker(gp)
    }

    private fun onZoomLevelChanged(i: Int) {
        onZoomChanged(i)
    }

    private fun onTrackingStateChanged(i1: Int) {
        showTutorial(i1)
    }

    private fun onOverlayClosed2(view: View) {
        viewSwitcherOverlayOpacity.displayedChild = 0
        enableOverlayControl()
        mapView.redraw()
    }

    private fun onNorthUpButtonClick2(view: View) {
        try {
            val f = trackingService
            // Track-up can be toggled only while the service flags match. Otherwise the heading is
            // reset to 0 and the button fades out.
            if (f != null && BitFlags.isSet(f.flags, 7808)) {
                trackUp = !trackUp
                northUpButton.setNorthUpMode(!trackUp)
                // Switching to north-up also resets the heading to 0. Switching back to track-up
                // leaves the heading to later updates.
                if (!trackUp) {
                    mapView.setHeading(0f, true)
                    mapView.redraw()
                }
            } else {
                mapView.setHeading(0f, true)
                mapView.redraw()
                ViewAnimator2.fadeOut(this, northUpButton)
            }

        } catch (e: RemoteException) {
            LogHelper.logException(e)
        }
    }

    private fun onMenuButtonClick(v: View) {
        getDrawerLayout().openDrawer(Gravity.RIGHT)
    }

    private fun onOverlayOpacityToggle(view: View) {
        // The switcher alternates between child 0 and child 1. Showing child 1 loads the current
        // overlay's opacity into the percent mapper first.
        viewSwitcherOverlayOpacity.displayedChild = if (viewSwitcherOverlayOpacity.displayedChild == 0) 1 else 0
        if (viewSwitcherOverlayOpacity.displayedChild == 1) {
            mapView.tiledOverlay?.also { layer ->
                (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).value =
                    layer.opacity
            }
            refreshTiledOverlayItem()
            mapView.redraw()

        }
    }

    private fun onSyncButtonClick(v: View) {
        addZoomFragment()
    }

    private fun onOverzoomTvHintClick(v: View) {
        // The hint is shown while its preference allows it. After that, the same click resets
        // overzoom directly.
        if (HintDialogFragment.shouldShow(this, "overzoom_tv_hint")) {
            val hdf = HintDialogFragment()
            val b = Bundle()
            b.putString("title", getString(R.string.enhancedzoom_exit))
            b.putString("msg", getString(R.string.enhancedzoom_exit_hint))
            b.putString("pref_key", "overzoom_tv_hint")
            hdf.arguments = b
            FragmentHelper.show(this, hdf)
        } else {
            mapView.resetOverZoom()
        }
    }

    private fun onAttributionClick(v: View) {
        // The drawer opens only while the attribution container is visible.
        if (attributionContainer.visibility == View.VISIBLE) {
            getDrawerLayout().openDrawer(Gravity.RIGHT)
        }
    }

    private fun showOverzoomHint(v: View) {
        val hdf = HintDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", getString(R.string.overzoom_scale_hint_title))
                putString("msg", getString(R.string.enhancedzoom_exit_hint))
                putString("pref_key", "overzoom_hint")
            }
        }
        FragmentHelper.show(this, hdf)
        // Showing the overzoom hint also clears alwaysShowScale.
        alwaysShowScale = false
    }

    companion object {
        fun applyInstance(b: SensorView) {
            setInstance(b)
        }
    }

    class CenterZoom(val center: GeoPoint3, val zoom: Int)

    private enum class Direction {
        UP, DOWN, LEFT, RIGHT
    }
}

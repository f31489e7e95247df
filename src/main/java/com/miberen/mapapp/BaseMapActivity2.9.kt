package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MotionEvent
import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import app.dialog2.DialogResultListener
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import app.geo.DialogHelper
import app.geo.Logger
import app.routes.CacheDownloader
import app.routes.CachedMapRepository
import app.routes.RouteStore
import app.routes.SearchManager
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import app.waypoints.UnitsOverlay
import app.waypoints.WaypointOverlay
import com.miberen.mapapp.ui.SMZoomControls
import sensors.BoundingBox
import sensors.GeoPoint3

abstract class BaseMapActivity2 : TrackingActivity(),
    TileMapViewCallback,
    MapEventHandler,
    WaypointListFragment.WaypointSelectionListener,
    TrackListFragment.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener,
    NameInputDialogFragment.NameResultListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    ChoiceDialogFragment.ItemSelectListener,
    UnitPickerDialog.UnitPickerListener,
    DialogResultListener,
    MapActivityListener,
    TiledMapLayer.LoadListener {

    private var lifecycleHelper: LifecycleHelper? = null

    private var toolbarAtBottom: Boolean = false

    lateinit var zoomControls: SMZoomControls

    private var exitPending: Boolean = false

    private var datafieldContainer: OnMapDatafieldContainer? = null

    private var overlayManager: OverlayManager? = null

    private var gestureHandler: MapGestureHandler? = null

    private var hasValidCenter: Boolean = false

    private var panelOpen: Boolean = false

    private var datafieldShowing: Boolean = false

    private var pendingId: Long = -1L

    private var autoCenter: Boolean = true
    private var trackUp: Boolean = true

    private val serviceConnection = TrackingServiceConnection()

    override fun onPause() {
        super.onPause()
        Logger.log("TileMapActivity: onPause()")

        // Reset these hand-off values, using -1L for no pending pin, so onResume does not apply
        // the same pin or deletions twice.
        WaypointRegistry.lastPinTime = -1L
        WaypointRegistry.tracks = null
        WaypointRegistry.routes = null

        unbindTrackingService()
        savePreferences()

        datafieldContainer?.stopUpdates()
        lifecycleHelper?.onPause()
        // The shared singletons are released only when the activity is really closing. A
        // configuration change pauses without finishing and keeps them.
        if (isFinishing) {
            Logger.log("TileMapActivity: shutDown()")
            CacheDownloader.clearInstance()
            WaypointDatabase.clearInstance()
            TrackDatabase.clearInstance()
            RouteStore.clearInstance()
            CachedMapRepository.clearInstance()
            SearchManager.clearInstance()
            ActivityRegistry.clearInstance()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // This item is shown only while tracking runs and the datafield container exists and is
        // hidden. A null container compares as not false, so the item is hidden.
        menu.findItem(15)?.isVisible =
            !isTrackingStopped() && datafieldContainer?.shown == false

        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Logger.log("TileMapView: onRestoreInstanceState()")
        overlayManager?.restoreState(this, savedInstanceState)

        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            pendingId = savedInstanceState.getLong("bkey.prev.layer.id")
        }
        // The sync flags are read only if the flag key was saved. The north-up value is stored
        // inverted, so it is negated back into trackUp.
        if (savedInstanceState.containsKey("bkey.need_check_loc_sync")) {
            datafieldShowing = savedInstanceState.getBoolean("bkey.need_check_loc_sync")
            if (datafieldShowing) {
                autoCenter = savedInstanceState.getBoolean("bkey.map_in_sync")
                trackUp = !savedInstanceState.getBoolean("bkey.map_northup")
            }
        }
        gestureHandler?.restoreState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        Logger.log("TileMapActivity: onResume()")

        // The tracking service is bound only when no panel is open. onPause unbinds on every
        // pause.
        if (!panelOpen) {
            bindService(
                Intent(this, TrackingService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE,
            )
        }

        overlayManager?.let { mgr ->
            val pinned = WaypointRegistry.lastPinTime

            // -1L means no waypoint was pinned since the last pause.
            if (pinned != -1L) {
                mgr.addWaypoint(this, pinned)
            }
            WaypointRegistry.routes?.let { mgr.onWaypointsDeleted(it) }
            WaypointRegistry.tracks?.let { mgr.onRoutePointsDeleted(it) }
        }

        // The unpin time is reset after this block even when no waypoint matches it, so a missing
        // id is dropped rather than retried.
        if (WaypointRegistry.lastUnpinTime != -1L) {
            overlayManager?.let { ovlMgr ->

                WaypointDatabase.getInstance(this)
                    .getWaypoint(WaypointRegistry.lastUnpinTime)
                    ?.let {
                        (ovlMgr.getOverlay(2) as WaypointOverlay).add(it)

                        // Overlay 24 is removed only if it is ready, so adding a waypoint never
                        // touches an overlay that is still loading.
                        if (ovlMgr.isOverlayReady(24)) {
                            ovlMgr.removeOverlay(24)
                        }

                        mapView.redraw()
                    }
            }
            WaypointRegistry.lastUnpinTime = -1L
        }

        // Update waypoints on the map
        overlayManager?.let { ovlMgr ->

            if (WaypointRegistry.pinnedWaypoints.isNotEmpty()) {
                val wpOverlay = ovlMgr.getOverlay(2) as WaypointOverlay
                WaypointRegistry.pinnedWaypoints.forEach { wpOverlay.add(it!!) }
            }

            if (WaypointRegistry.unpinnedWaypoints.isNotEmpty()) {
                val wpOverlay = ovlMgr.getOverlay(2) as WaypointOverlay
                WaypointRegistry.unpinnedWaypoints.forEach { wpOverlay.removeById(it.id) }
            }
        }

        exitPending = false

        // Zoom-dependent state is refreshed only once the map has a valid center.
        if (hasValidCenter) {
            onZoomChanged(mapView.zoomLevel)
        }

        lifecycleHelper?.onResume()

        ActivityRegistry.getInstance(this).let {
            // A pending message is shown once as a confirm-only dialog and then cleared. The layer
            // dialog is shown only when no message is waiting.
            if (it.pendingMessage != null) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("msg", it.pendingMessage)
                        putBoolean("bt.neg.visible", false)
                    }
                }.also { dialog -> DialogHelper.showDialog(this, dialog) }
                it.pendingMessage = null
            } else if (instance != null) {
                showPendingLayerDialog()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        overlayManager?.saveState(outState)
        mapView.tiledOverlay?.let {
            outState.putLong("bkey.overlay.id", it.expirationMillis)
        }

        // -1L means no previous layer, so the key is left out and restore keeps the default.
        if (pendingId != -1L) {
            outState.putLong("bkey.prev.layer.id", pendingId)
        }

        // check if we need to remember to sync the map
        if (datafieldShowing) {
            // Written as !trackUp to match the negation in onRestoreInstanceState. The three keys
            // are saved only while the datafield is showing.
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", autoCenter)
            outState.putBoolean("bkey.map_northup", !trackUp)

        }

        gestureHandler?.saveState(outState)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, s: String?) {
        if (preferences == null) return
        if (s == null) return

        // Moving the toolbar needs a full recreate. The early return skips the redraw below,
        // because the activity is rebuilt anyway.
        if (s == "map_tb_bottom") {
            toolbarAtBottom = preferences.getBoolean(s, false)
            recreate()
            gestureHandler?.onPreferenceChanged(preferences, s)
            return
        }

        when (s) {
            "cb_zoom_animation" -> mapView.showZoomAnimation = preferences.getBoolean(
                "cb_zoom_animation",
                true
            )
            "cb_dovl_on_zoom" -> mapView.setFeature(32, preferences.getBoolean(s, true))
            "cb_units_compass_list", "cb_units_list" -> {
                val ovlMgr = overlayManager
                // The units overlay is told about changes only if it is ready. If it is not, it is
                // left alone.
                if (ovlMgr?.isOverlayReady(24) == true) {
                    (ovlMgr.getOverlay(24) as UnitsOverlay?)?.onUnitsChanged()
                }
            }
            "pref_list_map_orientation" -> trackUp =
                preferences.getString("pref_list_map_orientation", "track_up") == "track_up"
            "map.scale" -> if (mapView.isZoomEnabled) setZoomScale(preferences.getFloat("map.scale", 1f))
            "cb_tap_zoom" -> mapView.setTapZoomEnabled(preferences.getBoolean(s, false))
            "cb_scale" -> {
                if (preferences.getBoolean(s, false)) {
                    updateScaleBar()
                } else {
                    overlayManager?.removeOverlay(11)
                }
            }
            "pref_list_map_zoombuttons_type" -> {
                val type = preferences.getString(s, "normal")
                zoomControls.type = if (type == "large") SMZoomControls.ZoomType.Large else SMZoomControls.ZoomType.Normal
            }
            "cb_overzoom" -> mapView.setFeature(16, preferences.getBoolean(s, true))
            "cb_keep_display_active" -> mapView.setKeepScreenOn(preferences.getBoolean(s, false))
            "cb_map_pinch_rotate" -> mapView.setFeature(8, preferences.getBoolean(s, true))
        }

        gestureHandler?.onPreferenceChanged(preferences, s)

        mapView.redraw()
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        // Taps go to the gesture handler. Without one, false is returned so the event is not
        // consumed.
        return gestureHandler?.onMapLongPress(event) ?: false
    }

    companion object {
        private var instance: LayerState? = null

        fun setLayerState(layerState: LayerState?) {
            instance = layerState
        }
    }

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Only regaining a network triggers a redraw, so tiles can load again. Losing it only
            // sets the offline flag.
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

    /**
     * Parcelable description of a map layer: id, enabled flag, name, title and an optional bounding box.
     */
    class LayerState(
        private val layerId: Long,
        private val enabled: Boolean,
        private val layerName: String?,
        private val layerTitle: String?,
        private var location: BoundingBox?,
    ) : Parcelable {

        /**
         * Fields must be read in the same order writeToParcel writes them: long, byte flag, name,
         * title, bounding box.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        fun getLocation(): BoundingBox? = location

        fun getLayerId(): Long = layerId

        fun getLayerTitle(): String? = layerTitle

        fun getLayerName(): String? = layerName

        fun isEnabled() = enabled

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(layerId)
            // The boolean is stored as one byte, 1 or 0. Any nonzero byte reads back as true.
            dest.writeByte(if (enabled) 1 else 0)
            dest.writeString(layerName)
            dest.writeString(layerTitle)

            location?.let {
                dest.writeParcelable(it, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LayerState> {
                override fun createFromParcel(parcel: Parcel): LayerState {
                    return LayerState(parcel)
                }

                override fun newArray(size: Int): Array<LayerState?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * The title is built from the layer label through the layer_title_format string
             * resource. The label also serves as the name.
             */
            fun create2(ctx: Context, layerInfo: CacheDownloader.LayerInfo): LayerState {
                return LayerState(
                    layerInfo.id,
                    layerInfo.isEnabled,
                    layerInfo.label,
                    ctx.getString(R.string.layer_title_format, layerInfo.label),
                    layerInfo.boundingBox
                )
            }
        }
    }

    /**
     * Helper class to pass the center and zoom level values.
     */
    class CenterZoom(val center: GeoPoint3, val zoom: Int)
}

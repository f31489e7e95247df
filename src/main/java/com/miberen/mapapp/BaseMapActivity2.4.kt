package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import app.dialog2.ChoiceDialogFragment
import dialogs.ChoiceListener
import dialogs.ConfirmDialog
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layers.LayerManager
import app.geo.DialogHelper
import app.geo.LocationUtil
import app.geo.Logger
import app.geo.ViewAnimator2
import app.waypoints.MapOverlay
import sensors.BoundingBox
import sensors.GeoPoint3
import theme.CommonStrings

/**
 * Base class to show a map.
 * */
abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointListFragment.WaypointSelectionListener,
    TrackListFragment.TrackIdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener,
    NameInputDialogFragment.NameResultListener,
    EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    ChoiceDialogFragment.ItemSelectListener,
    UnitPickerDialog.UnitChoiceListener,
    ChoiceListener,
    MapStateListener,
    TiledMapLayer.LoadListener {

    companion object {
        private const val DIALOG_REQUEST_CODE_DATAFIELD = 2310
        private const val DIALOG_REQUEST_CODE_LOCATION_SEARCH = 2317

        /**
         * Process-wide slot shared by every instance of this activity, so a layer state handed
         * over before the activity exists is still waiting when it starts.
         */
        private var instance: LayerState? = null

        /**
         * Stores a layer state that is applied by showPendingLayerDialog()
         * */
        fun dispatch(mapState: LayerState) {
            // Overwrites any state not yet consumed, so only the latest dispatched state is ever
            // applied.
            instance = mapState
        }
    }

    class CenterAndZoom(val center: GeoPoint3, val zoom: Int)

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Only regaining a network triggers a refresh so missing tiles reload. Losing it just flags
     * the view offline and keeps what is drawn.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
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

    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    lateinit var mapContainer: RelativeLayout
    lateinit var mapView: ScreenTileMapView2

    private var headerText: TextView? = null

    private var footerText: TextView? = null

    private lateinit var northUpButton: NorthUpButton

    private var btInfoView: View? = null

    private var mapLegendFragment: MapLegendFragment? = null
    private var legendShown = false
    private var lifecycleHelper: LifecycleHelper? = null

    lateinit var zoomControls: SMZoomControls

    private var pendingDrawerAction: Runnable? = null
    private var datafieldHidden = false
    private lateinit var zoomCtrlsContainer: View
    private var suspendedOverlay: MapOverlay? = null
    protected var currentLayerId: Long = 0L
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private lateinit var layerManager: LayerManager
    private var overlayManager: OverlayManager? = null
    private var gestureHandler: MapGestureHandler? = null
    private var stateRestored = false
    private var controlsVisible = false
    private var northUpButtonHidden = false
    private var previousLayerId = -1L
    private var autoHideControls = true
    private val fixedLayout = false


    fun showNorthUpButtonIfHidden() {
        if (northUpButtonHidden) {
            if (northUpButton.visibility != View.VISIBLE) {
                ViewAnimator2.showWithFade(this, northUpButton)
                northUpButtonHidden = false
            }
        }
    }

    /**
     * Any non-zero heading leaves north-up mode and brings the button back. A heading of exactly 0
     * changes neither. The fade is posted with runOnUiThread.
     */
    override fun onHeadingChanged(heading: Float) {
        if (heading != 0f) northUpButton.setNorthUpMode(false)

        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()

        if (heading != 0f && northUpButton.visibility != View.VISIBLE) {
            runOnUiThread {
                ViewAnimator2.showWithFade(this, northUpButton)
            }

        }
    }


    fun showToolbarHelp() {
        ViewAnimator2.showWithFade(this, toolbar)
    }


    /**
     * The gesture handler gets the first chance. If it consumes the tap, nothing else happens.
     * Otherwise false is returned so the map still handles the double tap.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        return when (gestureHandler?.onTouchEvent(e) == true) {
            true -> true
            else -> when (ZoomSupport.isAvailable()) {
                true -> {
                    // With zoom support available, the "zscl" fragment is removed instead of
                    // hiding the controls.
                    supportFragmentManager.apply {
                        findFragmentByTag("zscl")?.let {
                            beginTransaction().remove(it).commit()
                        }
                    }
                    false
                }

                else -> {
                    // Infix "and" binds tighter than "==", so this compares the masked action.
                    // Masking strips the pointer index, letting a second finger's
                    // ACTION_POINTER_DOWN match too.
                    val goodAction =
                        e.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN || e.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_POINTER_DOWN

                    if (goodAction) {
                        hideMapOverlayIfShown()
                    }
                    false
                }
            }
        }
    }


    fun showZoomControls() {
        ViewAnimator2.showWithFade(this, zoomCtrlsContainer)
    }


    override fun resetOverlayState(overlay: Int) {
        try {
            // A missing tracking service counts as track id 0.
            overlayManager?.updateOverlayVisibility(trackingService?.getTrackId() ?: 0)
            // Only with an active tiled overlay is it switched off, the map redrawn and the
            // overlay state fragment removed.
            if (mapView.tiledOverlay != null) {
                toggleOverlay(null)
                mapView.refresh()
                //remove fragment
                supportFragmentManager.apply {
                    findFragmentByTag("frg_toverlay_state")?.let {
                        beginTransaction().remove(it).commit()
                    }
                }
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }


    protected open fun addDrawerMenuItem(menu: Menu): MenuItem {
        return menu.add(0, 300, 0, StringIds2.drawerItemTitle).apply {
            setIcon(DrawableIds.drawerItemIcon)
        }
    }


    fun cancelPendingRequest(): Unit? {
        // Null when no lifecycle helper exists.
        return lifecycleHelper?.detach(this)
    }


    fun hideDatafieldContainer() {
        // if it is visible
        if (datafieldContainer?.visibility == View.VISIBLE) {
            setDatafieldsVisible(false)
            datafieldHidden = true
        }
    }


    /**
     * Sets center and zoom level computed for the given bounding box.
     */
    fun zoomToBbox(bbox: BoundingBox, maxZoom: Int) {
        val cz = computeCenterAndZoom(bbox, maxZoom)
        with(mapView) {
            setMapCenter(cz.center)
            setZoomLevel(cz.zoom)
            refresh()
        }
    }


    override fun onDialogResult(
        requestCode: Int,
        selection: UnitPickerDialog.Selection,
        intent: Intent?
    ) {
        when (requestCode) {
            DIALOG_REQUEST_CODE_DATAFIELD -> {

                // Silently ignored when the datafields were never inflated or have no controller.
                val dfc = datafieldContainer ?: return
                val dfh = dfc.datafieldController ?: return
                // The result changes a field only when "used_field" is present. The hard cast
                // requires a ValueSelection for this request code and throws on anything else.
                if (intent != null && intent.hasExtra("used_field")) {
                    val fieldIdx = intent.getIntExtra("used_field", -1)
                    val fieldType = (selection as UnitPickerDialog.ValueSelection).value()
                    dfh.replaceFieldType(fieldIdx, fieldType)
                }
            }

            DIALOG_REQUEST_CODE_LOCATION_SEARCH -> {
                // The safe cast drops any selection that is not text, so no search starts.
                val searchTerm = (selection as? UnitPickerDialog.TextSelection)?.value()
                if (searchTerm != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressFragment(getString(StringIds2.searchingProgress))
                        val searchFromLoc =
                            intent?.getParcelableExtra<Location>("searchLoc") ?: LocationUtil.getCurrentLocation(this@BaseMapActivity2)

                        // The lookup runs on the IO dispatcher. The progress fragment is shown
                        // before it and dismissed after it, both on the main thread.
                        val list = withContext(Dispatchers.IO) {
                            searchLocations(
                                this@BaseMapActivity2,
                                searchTerm,
                                this@BaseMapActivity2,
                                searchFromLoc
                            )
                        }

                        dismissProgressFragment()
                        // Null and an empty list both show the "no results" toast with the search
                        // term.
                        if (list.isNullOrEmpty()) {
                            Toast.makeText(
                                this@BaseMapActivity2,
                                getString(StringIds2.noSearchResults, searchTerm),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            showSearchResults(list)
                        }
                    }
                }
            }
        }
        // Every dialog result, including the two request codes handled above, is also forwarded to
        // the gesture handler.
        gestureHandler?.onRouteDialogResult(requestCode, selection, intent)
    }


    fun hideNorthUpButton() {
        // northUpButtonHidden is set only when this call hid the button, so
        // showNorthUpButtonIfHidden reverses only such hides.
        if (northUpButton.visibility == View.VISIBLE) {
            ViewAnimator2.toggleVisibility(this, northUpButton)
            northUpButtonHidden = true
        }
    }


    protected open fun setDatafieldVisible(show: Boolean) {
        // Datafields are inflated lazily, on the first request to show them.
        if (show && datafieldContainer == null) {
            inflateDatafields()
        }

        setDatafieldsVisible(show)
    }


    protected open fun showPendingLayerDialog() {
        // With both name and title set, the user is asked first (action 2316) and the state
        // travels in the dialog's return data under "layer_info". Otherwise it is restored right
        // away.
        instance?.let { mapState ->
            if (mapState.layerName != null && mapState.layerTitle != null) {
                ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", mapState.layerName)
                        putString("msg", mapState.layerTitle)
                        putInt("action", 2316)
                        val retData = Intent()
                        retData.putExtra("layer_info", mapState)
                        putParcelable("returnData", retData)
                    }


                }.also { dlg ->
                    DialogHelper.showDialog(this, dlg)
                }
            } else {
                restoreState(mapState)
            }

            // Cleared in both branches so a pending state is handled at most once.
            instance = null
        }
    }


    fun resumeOverlay() {
        suspendedOverlay?.setEnabled(true)
    }


    override fun onLoadStateChanged(state: Int) {
        updateMapViews()
    }


    /**
     * Checks run in a fixed order and the first failure shows its dialog and returns false: layer
     * type, licence, storage root, active track, then network. A locally rendered layer skips the
     * network check. On mobile data a confirmation dialog (action 2315) is shown and false is
     * returned, so going on depends on that dialog.
     */
    fun checkNetworkAndLayer(): Boolean {

        // check the layer
        val tileLayer = mapView.tiledMapLayer
        if (tileLayer != null && !tileLayer.isLocalOnly) {
            val b4Con = Bundle()
            b4Con.putString("msg", getString(StringIds2.layerNotDownloadable))
            b4Con.putString("bt.pos.txt", getString(android.R.string.ok))
            b4Con.putBoolean("bt.neg.visible", false)
            val df = ConfirmDialog()
            df.arguments = b4Con
            DialogHelper.showDialog(this, df)
            return false
        } else if (!AppStorageHelper.isLicensed(application)) {
            AppStorageHelper.showDefaultInfoDialog(this)
            return false
        } else {

            // Check if the tile storage is present.
            val storageRoot = AppStorageHelper.getStorageRoot(this)
            if (storageRoot.exists()) {

                // not possible while tracking
                try {
                    // If the service call throws, the error is logged and the check carries on as
                    // if no track were recorded.
                    val trackId = trackingService?.getTrackId() ?: 0
                    if (trackId != 0) {
                        val dlg = ConfirmDialog()
                        val b = Bundle()
                        val requirementsMsgPart =
                            TrackingPermissionHelper.buildRequirementsMessage(this, trackId)
                        val sb = StringBuilder(requirementsMsgPart)
                        sb.append("\n\n").append(getString(StringIds2.notWhileTracking))
                        b.putString("msg", sb.toString())
                        b.putBoolean("bt.pos.visible", false)
                        b.putString("bt.neg.txt", getString(android.R.string.ok))
                        dlg.arguments = b
                        DialogHelper.showDialog(this, dlg)
                        return false
                    }
                } catch (e: RemoteException) {
                    Logger.report(e)
                }

                if (tileLayer is LocalRenderedTileLayer) {
                    return true
                }

                // we must be online
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // A null active network means there is no default network at all.
                val nfo = cm.activeNetworkInfo
                return if (nfo == null || !(nfo.isConnected)) {
                    with(ConfirmDialog()) {
                        arguments = Bundle().apply {
                            putString(
                                "msg",
                                this@BaseMapActivity2.getString(CommonStrings.noNetwork)
                            )
                            putString(
                                "bt.neg.txt",
                                this@BaseMapActivity2.getString(android.R.string.cancel)
                            )
                            putBoolean("bt.pos.visible", false)
                        }
                        DialogHelper.showDialog(this@BaseMapActivity2, this)
                    }
                    false
                } else {
                    // connected via WiFi (type == 1): 'true' is returned.
                    // connected otherwise: a confirmation dialog is shown, with a different message when roaming.
                    var result = true
                    if (nfo.type != 1) {
                        with(ConfirmDialog()) {
                            arguments = Bundle().apply {
                                putString(
                                    "msg",
                                    when (nfo.isRoaming) {
                                        true -> this@BaseMapActivity2.getString(CommonStrings.roamingWarning)
                                        else -> this@BaseMapActivity2.getString(CommonStrings.mobileDataWarning)
                                    }
                                )
                                putString(
                                    "bt.pos.txt",
                                    this@BaseMapActivity2.getString(CommonStrings.continueLabel)
                                )
                                putInt(
                                    "action",
                                    2315
                                )
                            }
                            DialogHelper.showDialog(this@BaseMapActivity2, this)
                        }
                        result = false
                    }

                    result
                }
            } else {
                with(ConfirmDialog()) {
                    arguments = Bundle().apply {
                        putBoolean("bt.pos.visible", false)
                        putString("title", this@BaseMapActivity2.getString(CommonStrings.storageMissingTitle))
                        putString(
                            "msg",
                            this@BaseMapActivity2.getString(
                                StringIds2.storageNotFound,
                                storageRoot.absolutePath
                            )
                        )
                    }
                    DialogHelper.showDialog(this@BaseMapActivity2, this)
                }
                return false
            }
        }
    }


    fun dismissProgressFragment() {
        supportFragmentManager.apply {
            findFragmentByTag("frg_pgr")?.let {
                // commitAllowingStateLoss keeps the removal from throwing when the coroutine
                // finishes after the activity's state was saved, where commit() raises
                // IllegalStateException.
                beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }


    fun suspendOverlay() {
        // Only overlay 11 is suspended. If it is absent, suspendedOverlay keeps any earlier value,
        // and resumeOverlay re-enables that one.
        if (overlayManager?.hasOverlay(11) == true) {
            suspendedOverlay = overlayManager?.getOverlay(11)?.apply {
                setEnabled(false)
            }
        }
    }


    open fun switchTiledMapLayer(tiledMapLayer: TiledMapLayer, checkBounds: Boolean) {
        val prevLayerId = currentLayerId
        currentLayerId = tiledMapLayer.id
        mapView.tiledMapLayer = tiledMapLayer
        val zoomLevel = mapView.zoomLevel
        // The current zoom is clamped into the new layer's range. For example, zoom 18 on a layer
        // with max 16 becomes 16.
        if (zoomLevel > tiledMapLayer.maxZoomLevel) {
            mapView.setZoomLevel(tiledMapLayer.maxZoomLevel)
        } else if (zoomLevel < tiledMapLayer.minZoomLevel) {
            mapView.setZoomLevel(tiledMapLayer.minZoomLevel)
        }
        mapView.postInvalidate()
        onMapLayerChanged(tiledMapLayer)
        onZoomLevelChanged(mapView.zoomLevel)
        DialogHelper.closeDialogs(this)

        // the new layer does not cover the current map center
        if (checkBounds && tiledMapLayer is RegionTileLayer) {
            val center = mapView.getCenterPoint()
            if (!tiledMapLayer.covers(center.lat, center.lon, zoomLevel)) {
                // The previous layer id is remembered only when the new region layer does not
                // cover the map center, so the out-of-bounds fragment can offer switching back.
                previousLayerId = prevLayerId
                val frag = LayerOutOfBoundsFragment()
                frag.arguments = Bundle().apply {
                    putParcelable("bbox", tiledMapLayer.bbox)
                    putInt("minz", tiledMapLayer.minZoomLevel)
                    putInt("maxz", tiledMapLayer.maxZoomLevel)
                    putLong("prevLayerId", prevLayerId)
                    putBoolean("showSwitchBt", true)
                }
                DialogHelper.showFragment(supportFragmentManager, frag, true)
            }
        }

        val notice = tiledMapLayer.getNotice(this)
        if (notice != null) {
            // The notice key is the layer id, so each layer's "shown" state is tracked separately.
            val key = tiledMapLayer.id.toString()
            if (LayerNoticeHelper.shouldShow(this, key)) {
                LayerNoticeHelper.show(this, tiledMapLayer.getName(this), notice, key)
            }
        }
    }


    protected open fun hideMapOverlayIfShown() {
        // Controls are hidden only when they are visible and auto-hide is enabled.
        if (controlsVisible && autoHideControls) {
            setControlsVisible(false)
        }
    }


    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, position: Int): Boolean {
        // The guard can veto the selection. Nothing is switched and false is returned.
        if (layerSelectionGuard.intercept(this, layerInfo)) {
            return false
        }
        val layer = layerManager.getLayer(this, layerInfo.id)
        val switched = toggleOverlay(layer)
        onOverlaySwitched(switched, layer)
        return switched
    }


    fun hideToolbar(): Boolean {
        return ViewAnimator2.toggleVisibility(this, toolbar)
    }


    override fun onMultiSelectDialogResult(
        requestCode: Int,
        selection: Array<UnitPickerDialog.Selection>,
        intent: Intent?
    ) {
    }


    protected open fun showErrorReport(errorReport: ErrorReport) {
        if (errorReport.isUserVisible) {
            DialogHelper.showDialog(
                this,
                DialogHelper.createMessageDialog(errorReport.title, errorReport.message)
            )
        }
    }


    protected open fun switchTiledOverlay(layer: TiledMapLayer?) {
        mapView.tiledOverlay = layer
        if (layer != null) {
            val notice = layer.getNotice(this)
            if (notice != null) {
                val key = layer.id.toString()
                if (LayerNoticeHelper.shouldShow(this, key)) {
                    LayerNoticeHelper.show(this, layer.getName(this), notice, key)
                }
            }
        }
        onOverlayLayerChanged(layer)
    }


    override fun onAnimationChanged(value: Int) {
        // nothing to do...
    }


    fun closeDrawerThen(runnable: Runnable?) {
        // Replaces any runnable still pending from an earlier call.
        pendingDrawerAction = runnable
        drawerLayout.closeDrawer(Gravity.LEFT)
    }


    fun showBbox(bbox: BoundingBox, minZoom: Int, maxZoom: Int) {
        mapView.setMapCenter(bbox.getCenter())
        // The fit zoom is clamped to [minZoom, maxZoom]. For example, fit 5 with min 8 and max 14
        // gives 8, and fit 17 gives 14.
        zoomTo(Math.min(maxZoom, Math.max(minZoom, mapView.computeZoomToFit(bbox))))
        mapView.postInvalidate()
    }


    protected open fun setupDatafields(mode: DatafieldSetup.Mode) {
        inflateDatafields()
        // Without a tracking service the datafields are inflated but not set up.
        if (trackingService != null) {
            datafieldContainer?.setup(this, trackingService!!, mode)
        }
    }


    fun hideZoomControls(): Boolean {
        return ViewAnimator2.toggleVisibility(this, zoomCtrlsContainer)
    }


    /**
     * The same manager is returned whatever id is passed.
     */
    override fun getOverlayManager(id: Int): OverlayManager? {
        return overlayManager
    }
}

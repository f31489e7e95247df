package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.wizard.WizardLauncher

import app.geo.ErrorFormatter
import app.geo.FileUtils
import app.geo.DialogHelper
import geo.GeoUtils
import app.geo.LocationUtil
import app.geo.Logger
import app.geo.LowPassFilter
import geo.ShareHelper
import layers.LayerManager
import waypoints.BoundingBoxOverlay
import app.waypoints.MapOverlay
import app.dialog2.ChoiceDialogFragment
import dialog.ChoiceListener
import dialog.ConfirmDialog
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.LayerIconDialogFragment
import app.dialog2.NameInputDialogFragment
import app.dialog2.UnitPickerDialog
import sensors.GeoPoint
import sensors.GeoPoint3
import theme.AnimRes
import theme.CommonStrings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar

abstract class BaseMapActivity2 : TrackingActivity(), TileMapViewCallback, MapEventHandler,
    WaypointListFragment.WaypointSelectionListener, TrackListFragment.TrackIdsListener, SharedPreferences.OnSharedPreferenceChangeListener,
    ConfirmDialog.ConfirmListener, NameInputDialogFragment.NameResultListener, EnterMultiTextDialogFragment.EnterMultiTextDialogListener,
    ChoiceDialogFragment.ItemSelectListener, UnitPickerDialog.UnitSelectListener, ChoiceListener,
    NavigationUpdateListener, TiledMapLayer.LoadListener {

    companion object {
        /**
         * Kept in the companion, so a state set here belongs to the class rather than to one
         * activity instance.
         */
        private var pendingMapState: MapState? = null

        fun setMapState(state: MapState?) {
            pendingMapState = state
        }
    }

    private enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Reports connectivity changes to the map. Only onAvailable redraws, so tiles can load again
     * once a network is back; losing it just marks the map offline.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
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

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var imageButton: ImageButton? = null

    private var textView: TextView? = null

    lateinit var toolbar: Toolbar

    private var initialized: Boolean = false

    lateinit var rootView: RelativeLayout

    lateinit var mapView: ScreenTileMapView2

    lateinit var zoomControls: SMZoomControls

    private var exitPending: Boolean = false

    private var overlayView: View? = null

    private var activeOverlay: MapOverlay? = null

    private var lastUpdate: Long = 0L

    private var datafieldContainer: OnMapDatafieldContainer? = null

    private lateinit var layerManager: LayerManager

    private var overlayManager: OverlayManager? = null

    private var mapScale: Float = 0f

    private var gestureHandler: MapTouchHandler? = null

    private var restoring: Boolean = false

    private val items = ArrayList<Any>()

    private var autoCenter: Boolean = true
    private val isTablet: Boolean = ScreenUtils.hasSW600dp(this)

    private val lowPassFilter = LowPassFilter()

    /**
     * Lazy because mapView is lateinit. The first access must happen after mapView has been
     * assigned.
     */
    private val dragBtns by lazy { MapDragButtons(this, mapView) }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        val FRAMEWORK_TUTORIAL_TAG = "frg_tut"

        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                // Search always consumes the key, even with no gesture handler. Pick mode starts
                // only if it is not already active.
                gestureHandler?.let {
                    if (!it.isPickModeActive()) {
                        gestureHandler?.startPickActionMode()
                    }
                }
                return true
            }

            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }

            // Back closes one thing per press, in this order: tutorial, left drawer, right drawer,
            // right panel fragment, other embedded fragments or dialogs, gesture-handler modes.
            // Only after all of these does it try to exit.
            KeyEvent.KEYCODE_BACK -> {
                // if a tutorial is being shown - this always gets closed
                val tutFrgSSO = supportFragmentManager
                val fTut: Fragment? = tutFrgSSO.findFragmentByTag(FRAMEWORK_TUTORIAL_TAG)
                if (fTut != null) {
                    val ft = tutFrgSSO.beginTransaction()
                    ft.setCustomAnimations(
                        AnimRes.tutorialEnter,
                        AnimRes.tutorialExit
                    )
                    ft.remove(fTut)
                    ft.commit()
                    return true
                }

                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT)
                    return true
                }
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                val tutFrg = tutFrgSSO.findFragmentByTag("emb.frag.right")
                if (tutFrg != null) {
                    val ft = tutFrgSSO.beginTransaction()
                    ft.setCustomAnimations(AnimRes.rightPanelEnter, AnimRes.rightPanelExit)
                    ft.remove(tutFrg)
                    ft.commit()
                    return true
                }

                // The key is consumed only when removeFragmentByTags reports true; otherwise back
                // falls through to the next step.
                if (removeFragmentByTags("emb.frag.left", "emb.frag", "emb.frag.right", "dialog", "layerToggle")) {
                    return true
                }

                if (gestureHandler?.onBackPressed() == true) {
                    return true
                }

                // Exiting takes two presses. The first shows a toast and sets exitPending, and the
                // second stops tracking and exits. If canStartTracking() is false, the event is
                // left unconsumed and super.onKeyDown is not called.
                return if (canStartTracking()) {
                    if (exitPending) {
                        stopTrackingAndExit()
                    } else {
                        Toast.makeText(this, StringIds2.pressBackAgainToExit, Toast.LENGTH_SHORT).show()
                        exitPending = true
                    }
                    true
                } else {
                    false
                }
            }
        }

        // Keys not handled above go to handleKeyEvent before the default handling.
        if (handleKeyEvent(keyCode, event)) return true

        return super.onKeyDown(keyCode, event)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            11 -> {
                // Route editing needs a license. Without one, an info dialog is shown instead.
                if (AppStorageHelper.isLicensed(application).not()) {
                    (AppStorageHelper::showDefaultInfoDialog)(this)
                } else {
                    gestureHandler?.startNewRouteEditing()
                }
                return true
            }

            15 -> {
                datafieldContainer?.attachPositionInfo()
                return true
            }

            12 -> {
                openTripMaster()
                return true
            }

            6 -> {
                val p = mapView.getMapCenter()
                val location = Uri.parse("geo:${p.latitude},${p.longitude}")
                val intent = Intent(Intent.ACTION_VIEW, location)
                startActivity(intent)
                return true
            }

            46 -> {
                // The file is prepared on the IO dispatcher and shared back on Main. A blank file
                // name falls back to the default title, and a non-blank one is trimmed.
                CoroutineScope(Dispatchers.Main).launch {
                    val existingFile =
                        withContext(Dispatchers.IO) { prepareRenderFile(this@BaseMapActivity2) }
                    ShareHelper.share(
                        this@BaseMapActivity2,
                        existingFile,
                        null,
                        if (!existingFile.name.isBlank()) existingFile.name.trim() else getString(
                            CommonStrings.defaultTitle
                        )
                    )
                }

                return true
            }

            3 -> {
                startOptions()
                return true
            }

            5 -> {
                startHelpActivity()
                return true
            }

            321 -> {
                ViewExporter.printView(this)
                return true
            }

            23 -> {
                showTutorial(0)
                return true
            }

            38 -> {
                DialogHelper.show(this, AboutDialog())

                return true
            }

            18 -> {
                if (checkNetworkAndLayer()) {
                    refreshMapState()
                }

                return true
            }

            21 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.putExtra("start.dir", AppStorageHelper.getStorageRoot(this).absolutePath)
                // The request code equals this menu id, so the picked file comes back under 21.
                startActivityForResult(intent, 21)
                return true
            }

            19 -> {
                startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
                return true
            }

            20 -> {
                val layer = mapView.tiledMapLayer
                // The download dialog is offered only for cached tile layers. It takes the layer's
                // bounding box and min/max zoom, and any other layer type does nothing.
                if (layer is CachedTileLayer) {
                    val dlgFrg = CacheDownloadDialog()

                    val args = Bundle()
                    args.putString("msg", getString(StringIds2.downloadTiles) + "?")
                    args.putParcelable("bbox", layer.bbox)
                    args.putInt("minz", layer.minZoomLevel)
                    args.putInt("maxz", layer.maxZoomLevel)
                    dlgFrg.arguments = args

                    DialogHelper.show(this, dlgFrg)
                }
                return true
            }

            22 -> {
                startActivity(Intent(this, ImageGridViewFragmentActivity::class.java))
                return true
            }

            1 -> {
                toggleTracking()
                return true
            }

            2 -> {
                showTrackingInfo()
                return true
            }

            300 -> {
                gestureHandler?.startPickActionMode()
                return true
            }

            35 -> {
                if (isTrackingAvailable()) {
                    addWaypointAtCenter()
                } else {
                    gestureHandler?.startAddWaypointMode()
                }
                return true
            }

            325 -> {
                val overlay = overlayManager?.getOverlay(12) as GridOverlay?
                overlay?.setCoordType(GridOverlay.CoordType.UTM)
                mapView.redraw()
                return true
            }

            324 -> {
                val overlay = overlayManager?.getOverlay(12) as GridOverlay?
                overlay?.setCoordType(GridOverlay.CoordType.LATLON)
                mapView.redraw()
                return true
            }

            160914 -> {
                // start navigating to the single waypoint of the route overlay when it is close to the last known location
                val om = overlayManager
                // Every check below must pass, or the item goes to super. The overlay must be
                // enabled, a last known location must exist, the mode must be 1, there must be
                // exactly one waypoint, and that waypoint must lie within 1000.0 (as
                // GeoUtils.distance measures) of the location.
                if (om != null && om.isOverlayEnabled(10)) {
                    val location = LocationUtil.getLastKnownLocation(this)
                    if (location != null) {
                        val routeOverlay = overlayManager?.getOverlay(10) as P2PRouteOverlay
                        if (routeOverlay.mode == 1) {
                            val ids = routeOverlay.waypointIds
                            if (ids.size == 1) {
                                val wpId = ids.first()
                                val wp = layerStore().getWaypoint(wpId)
                                if (wp != null && GeoUtils.distance(GeoPoint.fromLocation(location), wp) <= 1000.0) {
                                    getTrackingService()?.startWaypointNavigation(wpId)
                                    return true
                                }
                            }
                        }
                    }
                }
                return super.onOptionsItemSelected(item)
            }

            31 -> {
                val layer = mapView.tiledMapLayer
                if (layer is CachedTileLayer) {
                    zoomToLayer(layer)
                    mapView.addOverlay(BoundingBoxOverlay(this, layer.bbox))
                    mapView.redraw()
                }
                return true
            }

            32 -> {
                try {
                    // If external storage is unavailable, getExternalFilesDir returns null and the
                    // item is consumed silently.
                    val externalFilesDir = getExternalFilesDir(null) ?: return true
                    Toast.makeText(
                        this,
                        layerManager.exportLayers(externalFilesDir).absolutePath,
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: IOException) {
                    // An export failure is only logged; no toast is shown.
                    Logger.logException(e)
                }
                return true
            }

            42 -> {
                try {
                    getTrackingService()?.setSimulatedLocation(14.4200, 11780.0, 23.0, 23.0)
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }

                return true
            }

            26 -> {
                overlayManager?.getOverlay(102)
                mapView.redraw()

                return true
            }

            43 -> {
                val dlgFrg = LayerIconDialogFragment()
                val args = Bundle()
                args.putInt("zoom", mapView.zoomLevel)
                args.putParcelable("cp", mapView.getMapCenter())
                // Without a tiled layer, -1 is passed under "tc_id".
                args.putLong("tc_id", mapView.tiledMapLayer?.expirationMillis ?: -1)
                dlgFrg.arguments = args
                DialogHelper.show(this, dlgFrg)

                return true
            }

            44 -> {
                // Toggles the embedded fragment. If one with tag "frag_44" is present it is
                // removed, otherwise a new one is added to rootView.
                val fDlg = supportFragmentManager.findFragmentByTag("frag_44")
                val ft = supportFragmentManager.beginTransaction()
                if (fDlg != null) {
                    ft.remove(fDlg)
                } else {
                    ft.add(rootView.id, EmbeddedFragment(), "frag_44")
                }
                ft.commit()
                return true
            }

            33 -> {
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.openDrawer(Gravity.RIGHT)
                else
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                return true
            }

            45 -> {
                mapView.hasDebugOption(3)
                mapView.redraw()
                return true
            }

            28 -> {
                overlayManager?.getOverlay(12)
                return true
            }

            27 -> {
                overlayManager?.getOverlay(103)
                return true
            }

            37 -> {
                WizardLauncher.start(this)
                return true
            }

            39 -> {
                gestureHandler?.activate()
                return true
            }

            326 -> {
                val bbox = mapView.getBoundingBox()
                Logger.debug("bbox: $bbox")
                return true
            }

            16 -> {
                val w = mapView.width
                val h = mapView.height
                try {
                    // The bitmap takes the view's current size. A view with zero width or height
                    // makes createBitmap throw, and the broad catch below logs that.
                    val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    mapView.drawToBitmapAtCenter(bm)
                    val f = File(cacheDir, "render.png")

                    // Each run overwrites render.png in the cache dir. The bitmap is recycled
                    // after compress, inside the use block that closes the stream.
                    FileOutputStream(f).use {
                        bm.compress(Bitmap.CompressFormat.PNG, 100, it)
                        bm.recycle()
                    }

                    Toast.makeText(
                        this,
                        "Rendered map to ${f.absolutePath}",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    Logger.logException(e)
                }

                return true
            }

            34 -> {
                return true
            }
            // --- Feedback start ---
            /**
             * Internal menu-id for getting feedback from user.
             */
            311 -> {
                FeedbackHelper.sendFeedback(this)
                return true
            }

            310 -> {
                val logfile = Logger.logFile

                if (logfile?.exists() == true) {
                    try {
                        // copy the log file to a name containing the current date
                        val calendar = Calendar.getInstance()
                        // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded,
                        // so month 3 and day 7 appear as "-3-7".
                        val name = "atlsend-" + calendar.get(Calendar.YEAR) + "-" +
                                (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + ".log"

                        val f = ShareHelper.getFileFor(this, name)
                        // A dated copy is mailed. The original log is deleted only after copy and
                        // send succeed; an IOException keeps it and shows the error.
                        FileUtils.copy(logfile, f)

                        ShareHelper.sendEmail(
                            this, f,
                            "", logfile.name, "", "text/plain"
                        )
                        Logger.deleteLogFile()

                    } catch (e: IOException) {
                        Logger.logException(e)
                        Toast.makeText(
                            this,
                            ErrorFormatter.format(e),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // Also reached when Logger.getLogFile() returns null.
                    Toast.makeText(this, "No log file yet.", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            // --- Feedback end ---

            323 -> {
                ViewExporter.save(this, getPrintFile())
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Pairs a map center with an integer zoom level.
     */
    class CenterZoom(
        val center: GeoPoint3,
        val zoom: Int
    )
}

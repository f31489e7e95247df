/*
 * Provides the shared base for screens that control track recording through a TrackingService
 * binder held in trackingService. That binder is null until it is assigned from outside this
 * class, and while it is null every service call here is skipped. prepareOptionsMenu builds the
 * action bar from a recording state bit mask: a recording item or submenu, plus a second submenu
 * with go-to, route and stop slots. onOptionsItemSelected maps each item ID back to a service
 * call, a dialog or TrackingPermissionHelper. Dialog results arrive through the
 * ConfirmDialog.ConfirmListener callbacks, permission results through onRequestPermissionsResult,
 * and database work runs in uiScope, which onDestroy cancels.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.miberen.mapapp.wizard.WizardLauncher
import app.dialog2.ConfirmDialog
import app.dialog2.RouteListFragment
import app.dialog2.WaypointPickerDialog
import app.geo.BitFlags
import app.geo.DialogHelper
import app.geo.LocationUtil
import app.geo.Logger
import app.geo.PermissionHelper
import geo.PermissionResultHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import app.routes.TrackViewModel
import sensors.Waypoint
import tracks.StopLocationsDialog

/**
 * Abstract basic Tracking Activity class.
 */
abstract class TrackingActivity : AppCompatActivity(), ConfirmDialog.ConfirmListener,
    ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Binder to communicate with a [TrackingService]
     */
    var trackingService: TrackingService.TrackingBinder? = null

    /**
     * Holds the submenu built by the last full run of prepareOptionsMenu. It is not reset when
     * that method returns early, so it can still point at an earlier menu's submenu.
     */
    private var optionsSubMenu: SubMenu? = null

    /**
     * Main-thread scope for coroutines started in this activity. Because it is cancelled in
     * onDestroy, work launched here does not resume on a destroyed activity.
     */
    private val uiScope = MainScope()

    /**
     * Creates the TrackViewModel on the first access of dbHelper rather than at construction, and
     * passes it the application context instead of the activity.
     */
    private val helperLazy = lazy {
        TrackViewModel.getOrCreate(applicationContext)
    }

    protected val dbHelper: TrackViewModel
            by helperLazy

    /**
     * Start recording a track.
     */
    private fun startRecording() {
        // A failing binder call is logged through Logger.report instead of propagating. With no
        // service bound, the ?. call does nothing at all.
        try {
            trackingService?.start()
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Pause the current track.
     */
    private fun pauseRecording() {
        // Uses the same error handling as startRecording and is reached by selecting the third
        // slot of the tracking submenu.
        try {
            trackingService?.pause()
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Resume the current track.
     */
    private fun resumeRecording() {
        try {
            trackingService?.resume()
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Save the track to the database.
     */
    private fun saveTrack(name: String, routeType: String, desc: String, trackId: Long) {
        // Delegates persistence to TrackingPermissionHelper with this activity as the context. It
        // is reached only from startNewTrack, after prepareStop returned without throwing.
        TrackingPermissionHelper.saveTrackToDatabase(this, name, routeType, desc, trackId)
    }

    /**
     * Hands the track button action over to [TrackingPermissionHelper].
     */
    private fun handleTrackButton() {
        // The service reference is passed on as it is, possibly null. Only a RemoteException
        // thrown from inside the helper is caught here.
        try {
            TrackingPermissionHelper.onTrackButtonPressed(this, trackingService)
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Add a sub menu for tracking controls.
     */
    private fun addTrackingSubMenu(menu: Menu, trackingState: Int): SubMenu {
        // Counts the slots added in the checked state. The three flags are tested against fixed
        // masks through BitFlags.isSet.
        var itemCount = 0
        val isRec = BitFlags.isSet(trackingState, 528)
        val isPause = BitFlags.isSet(trackingState, 1056)
        val isStop = BitFlags.isSet(trackingState, 2112)

        val subMenu = menu.addSubMenu(StringIds2.trackingMenu)
        // Sets the checkable group on the parent menu with exclusive false, so several entries may
        // be checked at once instead of behaving as radio buttons.
        menu.setGroupCheckable(GRP_ID_CHECKABLE, true, false)

        if (isRec) {
            // Ends the "go to" target, as the checked entries of the other slots end theirs.
            val subM1Item = subMenu.add(
                GRP_ID_CHECKABLE,
                MENU_ITEM_END_GOTO,
                0,
                AppStrings.stopLabel
            )
            subM1Item.setIcon(ResourceIdResolver.getPrimaryLabelRes(trackingState))
            subM1Item.isCheckable = true
            subM1Item.isChecked = true
            itemCount++
        } else {
            // When the first flag is clear, this slot offers picking a waypoint, added unchecked.
            val subM1Item = subMenu.add(
                GRP_ID_CHECKABLE,
                MENU_ITEM_GOTO_WAYPOINT,
                0,
                R.string.tracking_goto_waypoint
            )
            subM1Item.setIcon(ResourceIdResolver.getPrimaryLabelRes(trackingState))
            subM1Item.isCheckable = true
            subM1Item.isChecked = false
            // Going to a waypoint is disabled while the pause flag is set.
            subM1Item.isEnabled = !isPause
        }

        // The second slot follows the same pattern: a checked end-route entry while its flag is
        // set, otherwise an unchecked cached-route entry.
        if (isPause) {
            // Ends the route followed, as the go-to slot's checked entry ends its target.
            val subM2Item =
                subMenu.add(
                    GRP_ID_CHECKABLE,
                    MENU_ITEM_END_ROUTE,
                    0,
                    AppStrings.stopLabel
                )
            subM2Item.setIcon(ResourceIdResolver.getSecondaryLabelRes(trackingState))
            subM2Item.isCheckable = true
            subM2Item.isChecked = true
            itemCount++
        } else {
            val subM2Item =
                subMenu.add(
                    GRP_ID_CHECKABLE,
                    MENU_ITEM_START_CACHED_ROUTE,
                    Menu.NONE,
                    StringIds2.startCachedRoute
                )
            subM2Item.setIcon(ResourceIdResolver.getSecondaryLabelRes(trackingState))
            subM2Item.isCheckable = true
            subM2Item.isChecked = false
            // Starting a cached route is disabled while the first flag is set, even though the
            // second flag is clear in this branch.
            subM2Item.isEnabled = !isRec
        }

        // The third slot exists only while its flag is set. Selecting it calls pauseRecording.
        if (isStop) {
            val subM3Item =
                subMenu.add(
                    GRP_ID_CHECKABLE,
                    MENU_ITEM_PAUSE_RECORDING,
                    Menu.NONE,
                    AppStrings.stopLabel
                )
            subM3Item.setIcon(ResourceIdResolver.getTertiaryLabelRes(trackingState))
            subM3Item.isCheckable = true
            subM3Item.isChecked = true
            itemCount++
        }

        // The refresh entry appears only when at least two slots are checked. For example, first
        // and third flags set with the second clear gives itemCount 2 and adds refresh, while a
        // single checked slot gives 1 and adds none.
        if (itemCount > 1) {
            subMenu.add(
                GRP_ID_CHECKABLE,
                MENU_ITEM_RETRY_ACTION,
                Menu.NONE,
                StringIds2.refresh
            )
                .setIcon(DrawableIds.icFinish)
        }

        // The submenu's own item gets a state-dependent icon and is always shown in the action
        // bar.
        subMenu.item.setIcon(ResourceIdResolver.getFirstIconRes(trackingState))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return subMenu
    }

    /**
     * Add a dedicated menu item for tracking.
     */
    private fun addTrackingMenuItem(menu: Menu, trackingState: Int) {
        // Without the mask bits, a single toggle item is shown. Otherwise a submenu with pause,
        // stop (while recording) and finish is shown.
        val hasRecordingState = BitFlags.isSet(trackingState, 384)

        if (!hasRecordingState) {
            // This single item routes to toggleRecording when selected.
            val mi = menu.add(
                Menu.NONE,
                MENU_ITEM_TOGGLE_RECORDING,
                0,
                StringIds2.trackRecording
            )
            mi.setIcon(ResourceIdResolver.getStatusTextRes(applicationContext, trackingState))
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            val subMenu =
                menu.addSubMenu(Menu.NONE, MENU_ITEM_SHOW_REC_ACTIONS, 0, StringIds2.trackRecording)
            // Pause toggling is offered while the recording runs (pausing it) and while it is
            // paused (resuming it); stopping only while it runs.
            var miOther: MenuItem = subMenu
                .add(Menu.NONE, MENU_ITEM_TOGGLE_PAUSE, 0, StringIds2.togglePause)
            miOther.setIcon(DrawableIds.icTogglePause)
            // The stop entry is left out while the paused flag is set, so a paused recording
            // offers only pause toggling and finishing.
            if (!BitFlags.isSet(trackingState, TrackingService.STATE_RECORDING_PAUSED)) {
                miOther = subMenu
                    .add(Menu.NONE, MENU_ITEM_STOP_RECORDING, 0, StringIds2.stopRecording)
                miOther.setIcon(DrawableIds.icStopRecording)
            }

            // Selecting finish calls handleTrackButton, the same path toggleRecording takes when
            // the recording is not paused.
            miOther = subMenu.add(
                Menu.NONE,
                MENU_ITEM_OPEN_TRACK_IN_EXT_APP,
                0,
                StringIds2.finishTrack
            )
            miOther.setIcon(DrawableIds.icFinish)

            // Reuses miOther for the submenu header, which shows a state-dependent icon in the
            // action bar.
            miOther = subMenu.item
            miOther.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            miOther.setIcon(ResourceIdResolver.getStatusTextRes(applicationContext, trackingState))
        }
    }

    private fun deleteTrackAfterConfirm() {
        // Deletes the track with NEW_TRACK_ID on the IO dispatcher and then shows the toast back
        // on the main thread. If uiScope is cancelled during the delete, the toast is skipped.
        uiScope.launch {
            withContext(Dispatchers.IO) {
                dbHelper.deleteTrack(NEW_TRACK_ID)
            }

            Toast.makeText(
                this@TrackingActivity,
                StringIds2.trackDeleted,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Opens the settings, where the data fields' buttons are chosen (the cb.df.* preferences).
     */
    protected fun showDatafieldSettings() {
        startActivity(Intent(this, com.miberen.mapapp.prefs.V11OptionsActivity::class.java))
    }

    /**
     * Shows a "Not implemented" toast.
     */
    open fun showNotImplemented(menuItemId: Long) {
        // The menu item ID is not used here; a subclass can override this to react per item.
        Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show()
    }

    /**
     * Confirm to stop the current recording.
     */
    fun confirmStopRecording() {
        // The service is asked to prepare stopping before the dialog appears, whatever the user
        // picks afterwards.
        try {
            trackingService?.prepareStop()
        } catch (e: RemoteException) {
            Logger.report(e)
        }

        // The dialog reads its texts and action code from these argument keys. A positive answer
        // returns to onDialogResult with ACTION_STOP_TRACK, which deletes the track with
        // NEW_TRACK_ID.
        val cd = ConfirmDialog()
        val b = Bundle()
        b.putString("title", getString(StringIds2.stopTrack))
        b.putString("msg", getString(StringIds2.stopTrackMsg))
        b.putString("bt.pos.txt", getString(StringIds2.stopTrack))
        b.putInt("action", ACTION_STOP_TRACK)
        cd.arguments = b
        DialogHelper.showDialog(this, cd)
    }

    /**
     * Prepares the service for stopping and saves the current track.
     */
    fun startNewTrack(name: String, activity: String, desc: String, trackId: Long) {
        // Returns without saving when no service is bound. saveTrack runs only if prepareStop did
        // not throw.
        val trackingService = trackingService ?: return

        try {
            trackingService.prepareStop()
            saveTrack(name, activity, desc, trackId)
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    protected fun getOptionsSubMenu(): SubMenu? {
        return optionsSubMenu
    }

    protected fun showStopLocationsDialog() {
        // Nothing is shown when the service is unbound or reports no stop locations. The service
        // and the list reach the dialog through fields on its companion, which are set before show
        // because the instance gets no arguments.
        val stopLocations = trackingService?.stopLocations
        if (stopLocations?.isNotEmpty() == true) {
            val d = StopLocationsDialog()
            val helper = StopLocationsDialog.Companion
            helper.trackingService = trackingService
            helper.locations = stopLocations
            DialogHelper.show(this, d, "stopLocsDlg")
        }
    }

    override fun onDestroy() {
        // Cancels the coroutine scope before the superclass teardown runs.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onDialogNeutral(requestCode: Int) {}

    override fun onDialogResult(requestCode: Int, data: Intent?) {
        // Request codes not listed here are ignored. Each of the four plain numeric codes only
        // refreshes the service.
        when (requestCode) {
            23169, 23170 -> {
                trackingService?.refresh()
            }
            ACTION_STOP_TRACK -> deleteTrackAfterConfirm()
            236575 -> trackingService?.refresh()
            5675345 -> trackingService?.refresh()
        }
    }

    override fun onDialogDismissed(requestCode: Int, data: Intent?) {}

    override fun onDialogNegative(requestCode: Int) {}

    /**
     * Build the options menu from the given tracking state.
     */
    protected fun prepareOptionsMenu(menu: Menu, trackingState: Int): Boolean {
        // When the store check matches and the device lacks GPS, this returns false without adding
        // any items. Otherwise both tracking entries are added and the submenu is kept for
        // getOptionsSubMenu.
        val gpsEnabled = AppStorageHelper.hasGps(this)
        val isAmazonBuild = StoreInfoProvider.current() == StoreType.AMAZON

        if (isAmazonBuild && !gpsEnabled) {
            return false
        }

        addTrackingMenuItem(menu, trackingState)
        optionsSubMenu = addTrackingSubMenu(menu, trackingState)
        return true
    }

    protected fun toggleRecording() {
        // An unbound service counts as state 0, which always takes the handleTrackButton branch.
        val trackingState = this.trackingService?.recordingState ?: 0

        // A recording whose paused flag is set is toggled through togglePause. Every other state
        // goes through TrackingPermissionHelper.
        if (BitFlags.isSet(trackingState, TrackingService.STATE_RECORDING_PAUSED)) {
            this.trackingService?.togglePause()
        } else {
            handleTrackButton()
        }
    }

    fun sendWayPoint(wayPoint: Waypoint) {
        // Does nothing when no service is bound; otherwise the helper receives the bound binder
        // and the waypoint.
        val trackingService = this.trackingService ?: return
        TrackingPermissionHelper.startWaypointNavigation(this, trackingService, wayPoint)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each known item ID consumes the event by returning true, and unknown IDs fall through to
        // the superclass. End-route and end-goto both call stopTracking.
        when (item.itemId) {
            MENU_ITEM_TOGGLE_RECORDING -> {
                toggleRecording(); return true
            }
            MENU_ITEM_OPEN_TRACK_IN_EXT_APP -> {
                handleTrackButton(); return true
            }
            MENU_ITEM_PAUSE_RECORDING -> {
                this.pauseRecording(); return true
            }
            MENU_ITEM_END_ROUTE -> {
                this.trackingService?.stopTracking(); return true
            }
            MENU_ITEM_STOP_RECORDING -> {
                this.trackingService?.stop(); return true
            }
            MENU_ITEM_TOGGLE_PAUSE -> {
                this.trackingService?.togglePause(); return true
            }
            MENU_ITEM_END_GOTO -> {
                this.trackingService?.stopTracking(); return true
            }
            MENU_ITEM_GOTO_WAYPOINT -> {
                // The event is consumed even when the GPS check fails. Without a current location,
                // the picker gets null arguments rather than an empty bundle.
                if (!TrackingPermissionHelper.ensureGpsEnabled(this)) return true
                val currLoc = LocationUtil.getCurrentLocation(this)
                val pickerDialog = WaypointPickerDialog()
                pickerDialog.arguments = currLoc?.let {
                    Bundle().apply {
                        putParcelable("orderLoc", it)
                    }
                }
                DialogHelper.showDialog(this, pickerDialog)
                return true
            }
            MENU_ITEM_START_CACHED_ROUTE -> {
                // Same flow as the waypoint picker, using the route list and the optional
                // "orderLoc" argument.
                if (!TrackingPermissionHelper.ensureGpsEnabled(this)) return true
                val routeListFragment = RouteListFragment()
                val currLoc = LocationUtil.getCurrentLocation(this)
                routeListFragment.arguments = currLoc?.let {
                    Bundle().apply {
                        putParcelable("orderLoc", it)
                    }
                }
                DialogHelper.showDialog(this, routeListFragment)
                return true
            }
            MENU_ITEM_RETRY_ACTION -> {
                // Passes the service reference as it is, which may be null.
                TrackingPermissionHelper.refreshTrackingState(trackingService)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The wizard gets the first chance to consume the result. An empty grantResults array, as
        // delivered when a request is interrupted, ends handling.
        if (WizardLauncher.handlePermissionResult(this, requestCode)) return
        if (grantResults.isEmpty()) return

        when (requestCode) {
            // Codes 18 to 21 each re-check fine location access and, only if it was granted, retry
            // the service action that needed it.
            18 -> {
                val granted = PermissionHelper.isPermissionGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
                if (granted) {
                    trackingService?.startTracking()
                }
            }

            19 -> {
                val granted = PermissionHelper.isPermissionGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
                if (granted) {
                    // Reuses the waypoint stored by TrackingPermissionHelper before the request;
                    // nothing is added if none is stored.
                    TrackingPermissionHelper.lastWaypoint?.let { wp ->
                        trackingService?.addWaypoint(wp.latitude, wp.longitude, wp.altitude, wp.id)
                    }
                }
            }

            20 -> {
                val granted = PermissionHelper.isPermissionGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
                if (granted) {
                    trackingService?.refresh()
                }
            }

            21 -> {
                val granted = PermissionHelper.isPermissionGranted(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    permissions,
                    grantResults
                )
                if (granted) {
                    val routeId = TrackingPermissionHelper.pendingTrackId
                    // A pending ID of -1 means no track is pending, so nothing is started.
                    if (routeId != -1L) {
                        trackingService?.startTrack(routeId)
                    }
                }
            }

            else -> {
                // Only the first grant result is checked here, and code 2400 is never forwarded to
                // PermissionResultHandler.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    requestCode != 2400
                ) {
                    PermissionResultHandler.onGranted(
                        this,
                        requestCode,
                        permissions,
                        grantResults
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Group ID shared by every entry that addTrackingSubMenu adds.
         */
        private const val GRP_ID_CHECKABLE = 12

        /**
         * Item IDs matched in onOptionsItemSelected. Each must differ from the others for the when
         * dispatch to pick the right branch.
         */
        private const val MENU_ITEM_TOGGLE_RECORDING = 160901
        private const val MENU_ITEM_SHOW_REC_ACTIONS = 160902
        private const val MENU_ITEM_STOP_RECORDING = 160904
        private const val MENU_ITEM_OPEN_TRACK_IN_EXT_APP = 160905
        private const val MENU_ITEM_TOGGLE_PAUSE = 160906
        private const val MENU_ITEM_END_GOTO = 160910
        private const val MENU_ITEM_GOTO_WAYPOINT = 160911
        private const val MENU_ITEM_END_ROUTE = 160912
        private const val MENU_ITEM_START_CACHED_ROUTE = 160914
        private const val MENU_ITEM_PAUSE_RECORDING = 160915
        private const val MENU_ITEM_RETRY_ACTION = 160916

        // action code of the stop confirmation dialog
        private const val ACTION_STOP_TRACK = 35884

        /**
         * Track ID removed by deleteTrackAfterConfirm once the stop dialog returns
         * ACTION_STOP_TRACK.
         */
        private const val NEW_TRACK_ID = 64558L
    }
}

/*
 * Gates the tracking service's start, finish, pause, stop, record, resume and navigate actions
 * behind location permission, GPS and dialog checks, and saves finished recordings. Entry points
 * such as onTrackButtonPressed walk a chain of checks. Each failed check shows a dialog or issues
 * a permission request and returns early, so the entry point has to be called again once the user
 * has answered. Service calls go through TrackingService.TrackingBinder: they read its flag bits,
 * and any RemoteException is passed to Logger instead of being thrown. The one-time dialog flag,
 * the last waypoint and the pending track id live in this singleton and are shared by every
 * caller.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.miberen.mapapp.ExportUtils.ExportFormat

import dialog.BackgroundLocationDialogFragment
import app.dialog2.ConfirmActionDialog
import app.dialog2.LocationPermissionDialogFragment
import app.dialog2.LocationSettingsDialog
import dialog.StoragePermissionDialogFragment

import app.geo.BatteryOptimizationHelper
import app.geo.BitFlags
import app.geo.BusyIndicator
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PermissionHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import res.AppStrings

import sensors.TrackInfo
import sensors.Waypoint

import theme.CommonStrings

import app.routes.TrackViewModel

object TrackingPermissionHelper {

    /**
     * Only this object can change this flag, and nothing here ever resets it. Both the
     * battery-optimization and the background-location dialogs require it to be false, so
     * startTrackingFlow shows at most one of the two per process.
     */
    private var batteryOrBackgroundDialogShown = false

    /**
     * Set by startWaypointNavigation before any check runs. It therefore holds the waypoint even
     * when the request is then refused for a missing activity, permission or GPS.
     */
    var lastWaypoint: Waypoint? = null
        private set

    /** Track id of the last record request. */
    var pendingTrackId: Long = -1L
        /**
         * Written by startTrackRecording before its checks, and -1 until the first call.
         */
        private set

    /**
     * Below Android 10 (Q) this reports access as granted, so startTrackingFlow never shows the
     * background-location dialog on those versions.
     */
    fun hasBackgroundLocationAccess(ctx: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Requests the one permission that matches the GPS state and returns false while that request
     * is pending. handleTrackingAction therefore stops and must be called again after the result
     * arrives. Amazon store builds on devices without GPS skip the check entirely.
     */
    private fun ensureLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {
        if (StoreInfoProvider.current() == StoreType.AMAZON && !AppStorageHelper.hasGps(activity)) {
            return true // Amazon build on a device without GPS
        }

        val gpsActive = isGpsAvailableAndEnabled(activity.applicationContext)
        // For example, a device with GPS hardware but the provider switched off asks only for
        // coarse location. A granted coarse permission then passes here, even though
        // checkFineLocationPermission would still fail.
        val permission = if (gpsActive) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.ACCESS_COARSE_LOCATION
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(activity, permission, requestCode)
            return false
        }
        return true
    }

    /**
     * Hardware presence is checked first, so the provider state is only queried where
     * AppStorageHelper reports GPS.
     */
    private fun isGpsAvailableAndEnabled(context: Context): Boolean {
        if (AppStorageHelper.hasGps(context)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        return false
    }

    fun hasFineLocationPermission(activity: FragmentActivity): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns whether fine location is already granted. When it is not, a request starts as a side
     * effect and the method returns false whatever the user later chooses. On Q and later, if
     * force_reject is true or a rationale is due, a LocationPermissionDialogFragment is shown
     * instead of the system prompt. That fragment carries the request code under "reqCode". Below
     * Q the request goes through PermissionHelper.
     */
    private fun checkFineLocationPermission(activity: FragmentActivity, requestCode: Int): Boolean {
        val hasFine = hasFineLocationPermission(activity)
        if (!hasFine) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (activity.resources.getBoolean(R.bool.force_reject)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    LocationPermissionDialogFragment().apply {
                        arguments = Bundle().apply {
                            putInt("reqCode", requestCode)
                        }
                        DialogHelper.showDialog(activity, this)
                    }
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        requestCode
                    )
                }
            } else {
                PermissionHelper.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, requestCode)
            }
        }
        return hasFine
    }

    /**
     * Unlike isGpsAvailableAndEnabled, this does not consult AppStorageHelper.hasGps first.
     */
    fun isGpsEnabled(ctx: Context): Boolean {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Callers treat false as "stop and wait for the user", because the settings dialog has already
     * been shown.
     */
    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {
        return if (isGpsEnabled(ctx)) {
            true
        } else {
            showGpsDialog(ctx)
            false
        }
    }

    private fun showGpsDialog(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        // Removing any fragment tagged "dlg.gps" in the same transaction stops repeated calls from
        // stacking settings dialogs. handleTrackingAction uses the same tag, so the two paths
        // replace each other's dialog.
        fm.findFragmentByTag("dlg.gps")?.let { ft.remove(it) }
        LocationSettingsDialog().show(ft, "dlg.gps")
    }

    /**
     * The delete runs on Dispatchers.IO and completes before the toast and the restart attempt,
     * which both run back on the main thread.
     */
    fun launchTrackAction(frgAct: FragmentActivity, service: TrackingService.TrackingBinder, trackId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            /** Delete the track */
            withContext(Dispatchers.IO) {
                TrackViewModel.actions.getOrCreate(frgAct).deleteTrack(trackId)
            }
            /** Inform user */
            Toast.makeText(frgAct, StringIds2.trackDiscarded, Toast.LENGTH_SHORT).show()

            /** start tracking */
            startTrackingIfReady(frgAct, service)
        }

    }

    /**
     * Ensure permissions, GPS and send [startTracking] to the service if
     * everything is satisfied.
     */
    fun startTrackingIfReady(ctx: FragmentActivity, service: TrackingService.TrackingBinder?) {
        // Without a bound service nothing is checked or requested.
        service ?: return

        // Step 1 - request fine location
        if (!checkFineLocationPermission(ctx, 20)) return

        // Step 2 - ensure GPS enabled
        if (!ensureGpsEnabled(ctx)) return
        // Reached only once fine location is granted and GPS is on. Request code 20 is shared with
        // startTrackingFlow.
        try {
            service.startTracking()
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Handle press on the tracking action button. Depending on the current
     * tracking state this either finishes or starts tracking.
     * Starting is guarded by runtime permission checks and GPS verification.
     *
     * @return `true` if the action was consumed, otherwise `false`.
     */
    fun onTrackButtonPressed(ctx: FragmentActivity, service: TrackingService.TrackingBinder?): Boolean {
        // Returning false tells the caller the press was not consumed.
        service ?: return false
        val flags = service.getFlags()
        // When the service flags test positive for this mask, the button finishes tracking;
        // otherwise it starts tracking.
        if (BitFlags.hasFlag(flags, 386)) {
            // Step 1 - changes depending on Recording and tracking state
            finishTrackingSafely(ctx, service)
        } else {
            // Step 1 - limit the number of tracks without license
            val app = ctx.application
            // Unlicensed installs may hold at most 5 tracks. With 4 tracks, starting proceeds.
            // With 5 or more, the rating prompt appears instead and the press counts as not
            // consumed.
            if (!AppStorageHelper.isLicensed(app) && TrackViewModel.actions.getOrCreate(ctx).countTracks() >= 5L) {
                AppStorageHelper.showFirstRatingPrompt(ctx)
                return false
            }
            // Step 2 - start tracking and check tracking conditions if fullfilled or not
            startTrackingFlow(ctx, service)
        }
        return true
    }

    /**
     * Handles only the first unmet condition: unsaved points open UnsavedTrackDataActivity, then
     * missing fine location starts a request, then the storage rationale below Q shows its dialog,
     * then the battery or background dialog appears. Only when none of these applies does it call
     * startTrackingIfReady, which checks permission and GPS again before starting the service.
     */
    private fun startTrackingFlow(ctx: FragmentActivity, service: TrackingService.TrackingBinder) {

        val trackViewModel = TrackViewModel.actions.getOrCreate(ctx)
        val hasRecordedPoints = trackViewModel.hasRecordedPoints()
        if (hasRecordedPoints) {
            // Step 3a - let the user handle the unsaved track data
            val options = ActivityOptionsCompat.makeCustomAnimation(
                ctx, android.R.anim.fade_in, android.R.anim.fade_out
            ).toBundle()

            // Opens with a fade transition. While recorded points remain, later presses keep
            // landing in this branch.
            ctx.startActivity(
                android.content.Intent(ctx, UnsavedTrackDataActivity::class.java),
                options
            )
        } else if (!hasFineLocationPermission(ctx)) {
            // Step 3b - Check if fine location permission is granted
            checkFineLocationPermission(ctx, 20)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && StoragePermissionDialogFragment.needsRationale(ctx)
        ) {
            //Step 3c - Dialog to grant storage permission
            DialogHelper.showDialog(ctx, StoragePermissionDialogFragment())
        } else {
            // Step 3d - Notify user to take optimization settings into account
            val isOptimizing = BatteryOptimizationHelper.isOptimizingBattery(ctx)

            // The battery dialog takes priority over the background dialog, and both share one
            // flag. For example, a first press on an optimizing device shows ConfirmActionDialog.
            // A second press with background access still denied then goes straight to
            // startTrackingIfReady, with no background dialog.
            val showDialog = isOptimizing && !batteryOrBackgroundDialogShown

            val dialog = if (showDialog) {
                ConfirmActionDialog()
            } else if (!hasBackgroundLocationAccess(ctx) && !batteryOrBackgroundDialogShown) {
                BackgroundLocationDialogFragment()
            } else {
                // Step 4a - No further dialog needed, start tracking
                startTrackingIfReady(ctx, service)
                // Returning here skips showing a dialog and setting the flag below.
                return
            }

            DialogHelper.showDialog(ctx, dialog)
            // The flag is set once the dialog is shown, so it records that the dialog appeared,
            // not what the user answered.
            batteryOrBackgroundDialogShown = true
        }
    }

    /**
     * With recorded points, the user decides through SaveTrackDialogFragment and the service is
     * left untouched. Without points, the service discards tracking and a toast follows. If
     * discardTracking throws RemoteException, the error is logged and no toast appears.
     */
    private fun finishTrackingSafely(
        ctx: FragmentActivity,
        service: TrackingService.TrackingBinder
    ) {
        try {
            val hasRecordedPoints = TrackViewModel.actions.getOrCreate(ctx).hasRecordedPoints()
            if (hasRecordedPoints) {
                DialogHelper.showDialog(ctx, SaveTrackDialogFragment())
            } else {
                service.discardTracking()
                Toast.makeText(ctx, StringIds2.notRecording, Toast.LENGTH_SHORT).show()
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Builds one bullet per mask that tests positive, always in the order location, background,
     * storage, battery, other. If no mask tests positive, it returns the noRequirements string
     * instead of a bare header. For example, a value testing positive only for 128 and 4096 yields
     * the header, the location bullet and the battery bullet.
     */
    fun buildRequirementsMessage(ctx: Context, missing: Int): String {
        val hasLoc = BitFlags.hasFlag(missing, 128)
        val hasBg = BitFlags.hasFlag(missing, 512)
        val hasStorage = BitFlags.hasFlag(missing, 1024)
        val hasBattery = BitFlags.hasFlag(missing, 4096)
        val hasOther = BitFlags.hasFlag(missing, 54)

        if (!hasLoc && !hasBg && !hasStorage && !hasBattery && !hasOther) {
            return ctx.getString(StringIds2.noRequirements)
        }
        val sb = StringBuilder(ctx.getString(StringIds2.requirementsHeader))
        // The blank line after the header appears only with the location item. Otherwise the first
        // bullet follows after a single line break.
        if (hasLoc) sb.append("\n\n• ").append(ctx.getString(StringIds2.locationItem))
        if (hasBg) sb.append("\n• ").append(ctx.getString(StringIds2.backgroundItem))
        if (hasStorage) sb.append("\n• ").append(ctx.getString(AppStrings.storageItem))
        if (hasBattery) sb.append("\n• ").append(ctx.getString(CommonStrings.batteryItem))
        if (hasOther) sb.append("\n• ").append(ctx.getString(StringIds2.otherItem))
        return sb.toString()
    }

    /**
     * Pauses and/or stops the service depending on its current flags.
     */
    fun refreshTrackingState(service: TrackingService.TrackingBinder?) {
        // A missing service means there is nothing to pause or stop.
        service ?: return
        try {
            val flags = service.getFlags()
            // Both tests read the same flag snapshot and are independent, so a single call can
            // pause and then also stop.
            if (BitFlags.hasFlag(flags, 528)) {
                service.pauseTracking()
            }
            if (BitFlags.hasFlag(flags, 1056)) {
                service.stopTracking()
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Start navigation to the given waypoint. Ensures permission and GPS.
     * Returns `true` if the service accepted the request.
     */
    fun startWaypointNavigation(
        activity: FragmentActivity?, service: TrackingService.TrackingBinder, wp: Waypoint
    ): Boolean {
        lastWaypoint = wp
        // Checks run in order: activity, then fine permission with request code 19, then GPS. Each
        // failure returns false without contacting the service.
        if (activity == null || activity.isFinishing) return false
        if (!checkFineLocationPermission(activity, 19)) return false
        if (!ensureGpsEnabled(activity)) return false
        try {
            val loc = wp.location
            // The result is whatever navigateTo returns. A remote failure is logged and the method
            // returns false.
            return service.navigateTo(loc.latitude, loc.longitude, wp.name, wp.id)
        } catch (e: RemoteException) {
            Logger.report(e)
        }
        return false
    }

    /**
     * Request starting track recording for the given track id. Handles required
     * permissions and GPS checks.
     */
    fun startTrackRecording(ctx: FragmentActivity, service: TrackingService.TrackingBinder, trackId: Long): Boolean {
        // Returns false while a permission request or GPS prompt is outstanding, or on a remote
        // error. In each of those cases pendingTrackId still holds this id.
        pendingTrackId = trackId
        if (!checkFineLocationPermission(ctx, 21)) return false
        if (!ensureGpsEnabled(ctx)) return false
        return try {
            service.recordTrack(trackId)
        } catch (e: RemoteException) {
            Logger.report(e)
            false
        }
    }

    /**
     * Resumes tracking if the service flags allow it, otherwise shows the GPS
     * dialog when the service reports tracking state 3.
     */
    fun handleTrackingAction(act: FragmentActivity, service: TrackingService.TrackingBinder?) {
        service ?: return
        // This is the only entry point that goes through ensureLocationPermission. That check
        // accepts coarse permission when GPS is unavailable or off.
        if (!ensureLocationPermission(act, 18)) return
        try {
            val flags = service.getFlags()
            // When the mask tests negative, the GPS dialog appears only for tracking state 3. Any
            // other state does nothing.
            if (BitFlags.hasFlag(flags, 4100)) {
                service.resumeTracking()
            } else {
                val fm = act.supportFragmentManager
                val state = service.getTrackingState()
                if (state == 3) {
                    val ft = fm.beginTransaction()
                    fm.findFragmentByTag("dlg.gps")?.let { ft.remove(it) }
                    // Unlike showGpsDialog, this passes an explicit title and message under the
                    // keys "title" and "msg".
                    LocationSettingsDialog().apply {
                        arguments = Bundle().apply {
                            putString("title", act.getString(StringIds2.gpsTitle))
                            putString("msg", act.getString(StringIds2.gpsMessage))
                        }
                    }.show(ft, "dlg.gps")
                }
            }
        } catch (e: RemoteException) {
            Logger.report(e)
        }
    }

    /**
     * Checks the service flags; `false` without a service or on a remote error.
     */
    public fun canStartTracking(service: TrackingService.TrackingBinder?) = service != null && try {
        !BitFlags.hasFlag(service.getFlags(), 1056)
    } catch (e: RemoteException) {
        Logger.report(e)
        false
    }

    /**
     * Mirrors canStartTracking, using the mask under which refreshTrackingState calls
     * pauseTracking.
     */
    public fun canPauseTracking(service: TrackingService.TrackingBinder?) = service != null && try {
        !BitFlags.hasFlag(service.getFlags(), 528)
    } catch (e: RemoteException) {
        Logger.report(e)
        false
    }

    /**
     * Save a recorded track to the database and share it if the user explicitly
     * enabled exporting after saving. Either an already recorded track ID is provided
     * or a new one is created from the active recording.
     *
     * @param activity Calling activity used for resources and UI actions
     * @param trackName Name of the saved track
     * @param trackActivity Activity type of the track
     * @param trackDesc Description of the track
     * @param trackId Id to assign to the track, or -1
     */
    fun saveTrackToDatabase(
        activity: FragmentActivity,
        trackName: String,
        trackActivity: String,
        trackDesc: String,
        trackId: Long
    ) {
        // The busy indicator stays on only for the IO save. When saveRecordedTrack returns -1, no
        // export and no follow-up action take place.
        CoroutineScope(Dispatchers.Main).launch {
            BusyIndicator.setBusy(activity, true)
            val newTrackId = withContext(Dispatchers.IO) {
                val trackVm = TrackViewModel.actions.getOrCreate(activity)
                val track = TrackInfo(trackName, trackActivity, trackDesc)
                // With -1 the id is left unset on the TrackInfo.
                if (trackId != -1L) track.setTrackId(trackId)
                trackVm.saveRecordedTrack(track)
            }
            BusyIndicator.setBusy(activity, false)

            if (newTrackId != -1L) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                if (prefs.getBoolean("pkey_wf_track_save_export", false)) {
                    val appContext = activity.applicationContext
                    // Any stored value other than "kml" or "kmz", including a missing one, maps to
                    // GPX.
                    val exportFormat = when (prefs.getString("pkey_wf_track_save_export_format", "gpx")) {
                        "kml" -> ExportFormat.KML
                        "kmz" -> ExportFormat.KMZ
                        else -> ExportFormat.GPX
                    }
                    // The export is written into the cache directory. A null result returns from
                    // withContext and quietly skips sharing. This export finishes before the
                    // follow-up action below runs.
                    withContext(Dispatchers.IO) {
                        val trackViewModel = TrackViewModel.actions.getOrCreate(appContext)
                        val exportFile = trackViewModel.exportTracks(
                            appContext,
                            exportFormat,
                            appContext.cacheDir,
                            null,
                            longArrayOf(newTrackId)
                        )
                        // The share name is exportRootDir, then "/", then exportFileName.
                        FileUtils.shareFile(
                            appContext,
                            exportFile ?: return@withContext,
                            appContext.getString(AppStrings.exportRootDir) + "/" +
                                    appContext.getString(StringIds2.exportFileName)
                        )
                    }
                }

                // The default when the preference is unset is showing the track on the map. Any
                // unrecognized value only produces a toast.
                val key = prefs.getString("pkey_wf_track_save", "pref_wf_show_on_map")
                when (key) {
                    "pref_wf_show_details" -> {
                        // The detail screen receives the saved track's id under "trackId".
                        val intent = Intent(activity, TrackDetailsFragmentActivity::class.java).apply {
                            putExtra("trackId", newTrackId)
                        }
                        activity.startActivity(intent)
                    }

                    "pref_wf_show_on_map" -> TrackViewModel.actions.openTracks(
                        activity,
                        longArrayOf(newTrackId),
                        false
                    )

                    else -> Toast.makeText(activity, StringIds2.unknownTrackAction, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}

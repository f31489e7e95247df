package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.ActivityRegistry
import androidx.activity.result.ActivityResultLauncher
import app.geo.Logger
import app.export.AtlWaypointZipImporter
import app.routes.TrackDatabase
import app.routes.WaypointDatabase
import com.miberen.mapapp.ExportUtils

/**
 * Starts the wizard and takes the results meant for it.
 */
object WizardLauncher {

    /** The request code of the wizard's activity results and permission requests. */
    const val REQUEST_CODE = 9846

    /**
     * Starts the wizard for a new item (the lists' "add waypoint" and "new route"): it goes to the
     * map screen of the app, where new waypoints and routes are placed; its result comes back under
     * [REQUEST_CODE].
     */
    fun start(activity: Activity) {
        val mapClass = ActivityRegistry.get(activity).mapActivityClass
        activity.startActivityForResult(Intent(activity, mapClass), REQUEST_CODE)
    }

    /** A list's "add": a new waypoint, entered by its coordinates. */
    fun launchNew(activity: Activity, launcher: ActivityResultLauncher<Intent>) =
        launcher.launch(Intent().setClassName(activity, "com.miberen.mapapp.AddWaypointFromCoordinatesActivity"))

    /** A list's "add" for tracks: picks a file, which [handleActivityResult] imports. */
    fun launchImport(activity: Activity, launcher: ActivityResultLauncher<Intent>) =
        launcher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"))

    /** A list's "add" for routes: a new route, calculated between two points. */
    fun launchEdit(activity: Activity, launcher: ActivityResultLauncher<Intent>) =
        launcher.launch(Intent().setClassName(activity, "com.miberen.mapapp.CalcRouteFragmentActivity"))

    /** Whether the permission result is the wizard's: then it is consumed here. */
    fun handlePermissionResult(activity: Activity, requestCode: Int): Boolean = requestCode == REQUEST_CODE

    /**
     * Whether the activity result is the wizard's: then it is consumed here (a picked file is
     * imported by its format: a waypoint zip as waypoints, the others as tracks).
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            val ctx = activity.applicationContext
            Thread {
                // a file unreadable or of no importable format is reported, not imported
                try {
                    val format = ExportUtils.formatFromUri(ctx, uri)
                    if (format == ExportUtils.ExportFormat.MIBEREN_WAYPOINT) {
                        val db = WaypointDatabase.getInstance(ctx)
                        ctx.contentResolver.openInputStream(uri)?.use { stream ->
                            AtlWaypointZipImporter().parseWaypoints(ctx, stream).forEach { db.addWaypoint(it) }
                        }
                    } else {
                        TrackDatabase.getInstance(ctx).importTrack(ctx, format, uri, null, null, null)
                    }
                } catch (e: Exception) {
                    Logger.report(e)
                }
            }.start()
        }
        return true
    }
}

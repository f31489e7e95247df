package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent

/**
 * Starts the wizard and takes the results meant for it.
 */
object WizardLauncher {

    /** The request code of the wizard's activity results and permission requests. */
    const val REQUEST_CODE = 9846

    /** Whether the permission result is the wizard's: then it is consumed here. */
    fun handlePermissionResult(activity: Activity, requestCode: Int): Boolean = requestCode == REQUEST_CODE

    /** Whether the activity result is the wizard's: then it is consumed here. */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        requestCode == REQUEST_CODE
}

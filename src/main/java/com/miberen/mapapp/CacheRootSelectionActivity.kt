/*
 * Shows the storage-root dialog on first creation. When a folder is picked, it saves the folder's
 * path under "sdcard.cache.root" with a "selected from list" flag, opens the start screen and
 * closes. If the dialog reports action code 17, the write-storage permission is requested; denial
 * closes the screen, and a grant is passed back to the dialog, which is found by its tag.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialog2.CacheRootDialog
import app.dialog2.ConfirmDialog
import java.io.File

/**
 * Lets the user pick another storage root (when the current one can't be written), stores it and
 * starts the app again from its start screen.
 */
class CacheRootSelectionActivity : FragmentActivity(), CacheRootDialog.CacheRootListener,
    ConfirmDialog.ConfirmListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager restores the dialog itself, so showing it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            CacheRootDialog().show(supportFragmentManager, "dlg.cache_root")
        }
    }

    /**
     * apply() updates the in-memory preferences at once, so the start screen launched next already
     * reads the new root.
     */
    override fun folderSelected(cacheRoot: File) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("sdcard.cache.root", cacheRoot.absolutePath)
            .putBoolean("cache_selected_from_list", true)
            .apply()
        startActivity(Intent(this, MapAppStartActivity2::class.java))
        finish()
    }

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        // The action code is also the permission request code, so the result comes back with 17;
        // the dialog's other codes are ignored.
        if (actionCode == 17) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), actionCode)
        }
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {}

    /**
     * Declining closes the screen without storing any root.
     */
    override fun onDialogNegative(actionCode: Int) {
        finish()
    }

    override fun onDialogNeutral(actionCode: Int) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result (an interrupted request) or a denial closes the screen, and no root is
        // stored.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }
        (supportFragmentManager.findFragmentByTag("dlg.cache_root") as CacheRootDialog?)?.onPermissionGranted()
    }
}

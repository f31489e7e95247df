/*
 * Hosts one list fragment supplied by a subclass and passes back and home presses to that fragment
 * before the activity finishes. On first creation the fragment is added under the tag "frg"; after
 * recreation it is looked up again by the same tag. When the app is not licensed, an ads
 * controller is attached and told about pause, resume and finish. Permission results, and activity
 * results that come back OK with data, go to WizardLauncher first.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.miberen.mapapp.wizard.WizardLauncher

abstract class FragmentHostActivity : BaseActivity() {
    /**
     * Set in both branches of onCreate, so any press handled before onCreate would throw.
     */
    private lateinit var fragment: AbstractItemListFragment
    private var helper: AdsController? = null


    override fun onHomePressed() {
        // The fragment returns true when it consumed the press; only otherwise is the ads
        // controller told and the activity finished.
        if (!fragment.handleBackPress()) {
            helper?.beforeFinish(this)
            finish()
        }
    }

    abstract fun createFragment(): AbstractItemListFragment

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true keeps the default back handling in super from also finishing the
        // activity.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onHomePressed()
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On restore the fragment manager has already re-created the fragment, so adding another
        // would give two copies.
        if (savedInstanceState == null) {
            fragment = createFragment()
            if (intent != null && intent.extras != null) {
                fragment.arguments = intent.extras
            }

            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "frg").commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag("frg") as AbstractItemListFragment
        }

        // helper stays null when licensed or when no controller is created; the ?. calls then do
        // nothing.
        if (!AppStorageHelper.isLicensed(application)) {
            helper = ActivityRegistry.getInstance(this).createAdsController(this)?.apply {
                attach(this@FragmentHostActivity)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        WizardLauncher.handlePermissionResult(this, requestCode)
    }

    override fun onPause() {
        super.onPause()
        helper?.pause()
    }

    override fun onResume() {
        super.onResume()
        helper?.resume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A result the wizard claims returns here without reaching super.
            if (WizardLauncher.handleActivityResult(this, requestCode, resultCode, data)) return

            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object
}

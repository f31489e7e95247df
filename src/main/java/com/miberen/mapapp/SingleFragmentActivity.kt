package com.miberen.mapapp

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.geo.ThemeHelper

/**
 * An activity that shows the one fragment [createFragment] gives over its whole window.
 */
abstract class SingleFragmentActivity : AppCompatActivity() {

    abstract fun createFragment(): FragmentProvider<*>

    /** Applies the app's day/night setting; it takes effect only when called before super.onCreate. */
    fun initBeforeCreate() {
        ThemeHelper.applyThemePreference(PreferenceManager.getDefaultSharedPreferences(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_frame })
        // After a restart the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.content_frame, createFragment().getFragment(), TAG_FRAGMENT)
                .commit()
        }
    }

    private companion object {
        const val TAG_FRAGMENT = "single_fragment"
    }
}

/*
 * Base of the single-page settings screens. Each subclass supplies its fragment through
 * createFragment, which goes into a plain container, and the up button closes the screen.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * A settings screen showing a single preference fragment; the up button closes it.
 */
abstract class V11PreferenceActivity : AppCompatActivity() {

    protected abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        // The fragment transaction needs a container id; this one differs from the system content
        // frame.
        container.id = android.R.id.content + 1
        setContentView(container)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(container.id, createFragment())
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}

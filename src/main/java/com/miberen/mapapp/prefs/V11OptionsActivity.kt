package com.miberen.mapapp.prefs

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.prefs.MainPrefsFragment
import com.miberen.mapapp.CacheRootSelectionActivity

/**
 * The settings screen: hosts the root preferences (MainPrefsFragment), whose entries open the
 * sub-screens.
 */
class V11OptionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = android.R.id.content + 1
        setContentView(container)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(container.id, MainPrefsFragment())
                .commit()
        }
    }

    /**
     * The app's language was switched: the screen is built again in it.
     */
    fun onCustomLocaleChanged() {
        recreate()
    }

    /**
     * Lets the user pick another folder for the tile cache.
     */
    fun selectTileCacheRoot() {
        startActivity(Intent(this, CacheRootSelectionActivity::class.java))
    }
}

package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The app's help: the asset help.html (or its version for the device's language) in an
 * [AssetHtmlFragment].
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = AssetHtmlFragment().apply {
                arguments = Bundle().apply {
                    putString("asset.html", "help.html")
                    putBoolean("chk_loc", true)
                }
            }
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }
}

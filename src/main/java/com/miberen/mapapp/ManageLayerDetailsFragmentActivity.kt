package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * One layer and its tile cache: a [LayerCacheFragment] filling the screen, given the intent's
 * extras ("layerId") as arguments.
 */
class ManageLayerDetailsFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, LayerCacheFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}

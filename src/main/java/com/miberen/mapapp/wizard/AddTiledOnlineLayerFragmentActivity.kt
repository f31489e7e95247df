package com.miberen.mapapp.wizard

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.layer.TiledOnlineLayerFragment

/**
 * Hosts [TiledOnlineLayerFragment], the form of a custom online tile layer. Once the form's test
 * tile loaded ([markLayerValid]), the next step ([goToNextStep]) saves the layer and closes.
 */
class AddTiledOnlineLayerFragmentActivity : AppCompatActivity() {

    private var layerValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the form.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TiledOnlineLayerFragment(), TAG)
                .commit()
        }
    }

    /** The form's test tile was fetched and decoded. */
    fun markLayerValid() {
        layerValid = true
    }

    fun goToNextStep() {
        if (!layerValid) return
        val form = supportFragmentManager.findFragmentByTag(TAG) as TiledOnlineLayerFragment
        if (form.saveCacheLayer()) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private companion object {
        const val TAG = "frg"
    }
}

/*
 * Test screen that shows the GoPro ad banner inside a container, with a button that switches the
 * app's default night mode.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import gopro.GoProLayouts
import app.geo.ThemeHelper

/**
 * Activity for testing the GoPro ad banner.
 */
class TestGoProAdBannerActivity : AppCompatActivity() {

    private fun openGoPro(activity: TestGoProAdBannerActivity, view: View) = AppStorageHelper.startPurchaseFlow(activity)

    private fun toggleNightMode(activity: TestGoProAdBannerActivity, view: View) {
        AppCompatDelegate.setDefaultNightMode(
            if (ThemeHelper.isSystemNightMode(activity)) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.activityTestGoProAdBanner)

        val adsLayout = findViewById<FrameLayout>(ViewIds.adsContainer)
        // With attachToRoot true, inflate returns the root, so the listener is set on adsLayout
        // itself and a tap anywhere on the container starts the purchase flow.
        layoutInflater.inflate(GoProLayouts.adBanner, adsLayout, true).setOnClickListener { view -> openGoPro(this, view) }

        val btnToggleDark = findViewById<Button>(ViewIds.btnToggleDark)
        btnToggleDark.setOnClickListener { view -> toggleNightMode(this, view) }
    }
}

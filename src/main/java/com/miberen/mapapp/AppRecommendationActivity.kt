/*
 * Opens the system share chooser with a plain-text recommendation that contains the app name and a
 * store link, then closes itself at once without showing a layout of its own.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import res.AppStrings

class AppRecommendationActivity : Activity() {

    private fun buildShareSubject(): String {
        // The message body: recommend_app_text formatted with the app name and the store URL.
        return getString(StringRes.recommend_app_text, getString(AppStrings.app_name), AppStorageHelper.buildStoreUrl(this, true))
    }

    private fun buildShareText(): String =
        getString(StringRes.recommend_app_subject, getString(AppStrings.app_name))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, buildShareText())
            putExtra(Intent.EXTRA_TEXT, buildShareSubject())
            type = "text/plain"
        }

        startActivity(Intent.createChooser(sendIntent, getString(AppStrings.app_name)))

        // Finished right after the chooser starts, so this activity does not stay open behind it.
        finish()
    }
}

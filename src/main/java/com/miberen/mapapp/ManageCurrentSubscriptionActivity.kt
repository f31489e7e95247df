/*
 * Sends the user to the store's subscription management page for the current SKU and this package,
 * then closes itself at once. Outside the Google store, or with no current SKU, it only shows a
 * short error toast.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import theme.CommonStrings

/**
 * Opens the Google Play App to manage that subscription for that SKU.
 *
 */
class ManageCurrentSubscriptionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val components = ActivityRegistry.resolve(this)
        val billingManager = components.getBillingManager(application)
        val sku = billingManager.getCurrentSku()

        if (StoreInfoProvider.current() == StoreType.GOOGLE && sku != null) {
            val link =
                "https://play.google.com/store/account/subscriptions?sku=$sku&package=$packageName"
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(link)
            })
        } else {
            Toast.makeText(this, CommonStrings.error, Toast.LENGTH_SHORT).show()
        }

        // Reached from both branches, so this activity never stays on screen.
        finish()
    }
}

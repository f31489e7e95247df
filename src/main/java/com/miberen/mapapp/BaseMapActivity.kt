/*
 * Decides, while the map container is set up, whether to show a banner ad and whether to watch for
 * a PRO purchase. When ads are enabled and an ad manager exists, the banner decision runs at once,
 * or in the consent callback if consent is needed. For users without PRO, a lifecycle-bound
 * observer of the purchase flag refreshes the drawer, removes ads and then prompts a restart.
 */
package com.miberen.mapapp

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.dialog2.ChoiceDialogFragment
import app.geo.DialogHelper
import app.geo.Logger

/**
 * Base class for map activities.
 */
abstract class BaseMapActivity : BaseMapActivity2(), ChoiceDialogFragment.ItemSelectListener {

    companion object

    /**
     * Updates the UI after the PRO version was bought.
     */
    private fun applyProVersion() {
        Logger.info("handleProVersionBought")
        // The drawer refresh and ad removal change views, so they are run on the UI thread.
        runOnUiThread {
            val drawer = getNavigationDrawer()
            drawer?.refresh()
            bannerController?.removeAds(this)
        }
        // Posted on rootView with a 1000 ms delay, so the restart prompt and toast come after the
        // refresh queued above.
        rootView.postDelayed({
            DialogHelper.openRestartAppToast(this)
            Toast.makeText(this, StringIds2.proVersionActivated, Toast.LENGTH_LONG).show()
        }, 1000L)
    }

    /**
     * Decide to display an Ad by random.
     */
    private fun maybeShowAd() {
        val appConfig = ActivityRegistry.getConfig(this)
        // Math.random() is in [0, 1); with a probability of 0.3, a draw of 0.25 sets up the banner
        // and 0.31 does not.
        if (Math.random() <= appConfig.getAdProbability()) {
            setupBanner()
        }
    }

    override fun onActivityResultPrint(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            4568747 -> {
                // this request is not passed on to the base class
            }
            else -> super.onActivityResultPrint(requestCode, resultCode, intent)
        }
    }

    override fun setupMapContainer(main: RelativeLayout) {
        if (settings.showAds()) {
            val adManager = ActivityRegistry.getConfig(this).getAdManager(this)
            if (adManager != null) {
                if (adManager.isConsentRequired()) {
                    // The ad decision waits for this callback; any message is logged whether or
                    // not consent succeeded.
                    adManager.requestConsent(this) { result ->
                        result.message()?.also { msg ->
                            Logger.debug(msg)
                        }
                        // If consent fails, no banner is set up.
                        if (result.isSuccess()) {
                            maybeShowAd()
                        }
                    }
                } else {
                    maybeShowAd()
                }
            }
        }

        if (!settings.isProVersion()) {
            val data: LiveData<Boolean> = settings.proVersionBoughtLiveData()
            // observe(this) ties the observer to this activity's lifecycle, and LiveData calls it
            // on the main thread.
            data.observe(this, Observer { b ->
                if (b && settings.isProVersion()) {
                    applyProVersion()
                    // LiveData hands its latest value to an observer again when it becomes active,
                    // so resetting the flag to false keeps a later resume from running
                    // applyProVersion a second time.
                    settings.proVersionBoughtLiveData().setValue(false)
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returns true whatever super returns, so the menu is always shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }
}

package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.geo.Logger

/**
 * Forwards to the store to let the user rate.
 */
class RatingForwardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestRating(this)

        // The activity has no UI of its own and closes right after starting the request.
        finish()
    }

    companion object {
        /** Opens the store page to rate the app, from the given activity. */
        fun startFrom(activity: Activity) {
            activity.startActivity(Intent(activity, RatingForwardActivity::class.java))
        }

        /**
         * Open the store to let the user rate.
         */
        private fun openRatingPage(context: Context) {
            try {
                val uri = Uri.parse(AppStorageHelper.buildStoreUrl(context))
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // If no app handles the store URL, nothing opens and app_rated stays unset.
                if (goToMarket.resolveActivity(context.packageManager) != null) {
                    // The flag is needed because the page is started from the application context,
                    // not an Activity.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(goToMarket)

                    // app_rated is set only after the store page was actually started.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("app_rated", true).apply()
                }
            } catch (e: Exception) {
                Logger.report(e)
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Forwards the user to the store page. If enabled and required, the provider is asked
         * first and the store page is only opened when its callback reports `false`.
         *
         * @param activity The calling activity.
         */
        fun requestRating(activity: Activity) {
            val ctx = activity.applicationContext
            if (ctx.resources.getBoolean(IdResources.ratingViaProvider)) {
                val provider = ActivityRegistry.getAdsProviderFactory(ctx)
                if (provider.isConsentRequired()) {
                    provider.requestConsent(activity) { consentResult ->
                        if (!consentResult) {
                            openRatingPage(ctx)
                        }
                    }
                    // Return here so the page is opened only from the callback, never a second
                    // time.
                    return
                }
            }

            openRatingPage(ctx)
        }
    }
}

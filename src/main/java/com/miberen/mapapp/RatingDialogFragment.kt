/*
 * Decides when to show a rate-the-app prompt and records the user's answer in a private preference
 * file named "rating". showIfNeeded runs a series of checks: the tablet resource flag is set,
 * count is above 2, the activity is valid, no rated, dont_ask or pending later flag blocks it, and
 * the device is online. Only then does it show a new instance through DialogHelper. The three
 * buttons write the flags those checks read: rating sets rated, the negative button blocks the
 * prompt for good, and later stores a timestamp and an in-memory flag.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import shared.AppStrings
import app.geo.ActivityState
import app.geo.ConnectivityHelper
import app.geo.DialogHelper

/**
 * Shows a Rating-Dialog.
 */
class RatingDialogFragment : DialogFragment() {

    /**
     * Forward to the rating page if user clicks the positive button.
     */
    private fun rate() {
        activity?.also { act ->
            RatingForwardActivity.startFrom(act)
            // Rated is written both to the rating file and to the default preferences, and
            // showIfNeeded checks both, so either flag alone stops the prompt.
            act.applicationContext?.also {
                prefs(it).edit().putBoolean("rated", true).apply()
                PreferenceManager.getDefaultSharedPreferences(it).edit().putBoolean("app_rated", true).apply()
            }
        }
    }

    /**
     * store the flag that indicates that this dialog should never be asked again!
     */
    private fun dontAsk() {
        context?.also { prefs(it).edit().putBoolean("dont_ask", true).apply() }
    }

    private fun askLater() {
        // The timestamp starts the delay that showIfNeeded checks. The asked flag is not stored,
        // so it blocks the prompt only until the process ends.
        context?.also { prefs(it).edit().putBoolean("ask_later", true).putLong("ask_later_ts", System.currentTimeMillis()).apply() }
        asked = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(getString(StringIds2.rateAppTitle, getString(AppStrings.appName)))
        builder.setMessage(StringIds2.rateAppMessage)
        builder.setPositiveButton(StringIds2.rateNow) { _, _ -> rate() }
        builder.setNegativeButton(StringIds2.dontAskAgain) { _, _ -> dontAsk() }
        builder.setNeutralButton(StringIds2.askLater) { _, _ -> askLater() }
        return builder.create()
    }

    companion object {
        private var asked = false

        private fun prefs(context: Context): SharedPreferences {
            return context.getSharedPreferences("rating", Context.MODE_PRIVATE)
        }

        fun showIfNeeded(activity: FragmentActivity, count: Int) {
            val isTab = activity.resources.getBoolean(IdResources.isTab)
            // Returns at once on phones, for a count of 0 to 2, or when the activity is not in a
            // valid state.
            if (!isTab || count <= 2 || !ActivityState.isValid(activity)) return
            val ctx = activity.applicationContext
            val prefs = prefs(ctx)
            // "later" only re-asks after the stored delay and on every 25th count
            if (!asked &&
                !prefs.getBoolean("rated", false) &&
                PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("app_rated", false).not() &&
                prefs.getBoolean("dont_ask", false).not() &&
                (prefs.getBoolean("ask_later", false).not() ||
                        System.currentTimeMillis() - prefs.getLong("ask_later_ts", 0) > 4320000L && count % 25 == 0) &&
                ConnectivityHelper.isOnline(activity)) {
                DialogHelper.showDialog(activity, RatingDialogFragment())
            }
        }
    }
}

/*
 * Calls RatingDialogFragment.showIfNeeded with rising counts on a bare FragmentActivity and checks
 * whether a dialog fragment gets added. With the device online, a count of 2 adds none and 3 adds
 * one. Its positive button leads through RatingForwardActivity to the store page and sets the
 * app_rated preference, after which even 50 adds none. Pressing "Don't ask again" ends the prompt
 * the same way. The application's preferences carry this state from one call to the next within a
 * test.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Rate the app: the prompt comes when due (enough use, online, not rated) and "rate now" opens the store page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp")
class RatingPromptTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Empty means no prompt is showing; single() in the tests also fails if two were added.
     */
    private fun prompts(act: FragmentActivity) = act.supportFragmentManager.fragments.filterIsInstance<RatingDialogFragment>()

    @Test
    fun thePromptComesWhenDueAndRateNowOpensTheStorePage() {
        // Gives the active network the internet capability, which is the online condition the
        // prompt needs.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val market = Uri.parse(AppStorageHelper.buildStoreUrl(app))
        // Makes the view intent for the store URL resolve to an activity, so the forwarding step
        // has a target.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, market),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" } })
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        RatingDialogFragment.showIfNeeded(act, 2)
        // The dialog is added by a fragment transaction; idling runs it, so the empty check below
        // does not pass merely because the transaction is still pending.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prompts(act).isEmpty())

        RatingDialogFragment.showIfNeeded(act, 3)
        shadowOf(Looper.getMainLooper()).idle()
        (prompts(act).single().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The positive button starts RatingForwardActivity from the host activity, not the store
        // page itself.
        val forward = shadowOf(act).nextStartedActivity
        assertEquals(RatingForwardActivity::class.java.name, forward.component!!.className)
        // Creating the forwarding activity is what starts the store page, and that start is
        // recorded on the application's shadow, hence shadowOf(app) below.
        Robolectric.buildActivity(RatingForwardActivity::class.java, forward).setup()
        assertEquals(market, shadowOf(app).nextStartedActivity.data)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_rated", false))

        // Rated: not asked again.
        RatingDialogFragment.showIfNeeded(act, 50)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prompts(act).isEmpty())
    }

    @Test
    fun dontAskAgainEndsThePrompts() {
        // Same online setup as the first test, so the missing prompt at 50 can only come from the
        // button press.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        RatingDialogFragment.showIfNeeded(act, 3)
        shadowOf(Looper.getMainLooper()).idle()
        prompts(act).single().dialog!!.window!!.decorView.pressButton("Don't ask again")
        shadowOf(Looper.getMainLooper()).idle()
        RatingDialogFragment.showIfNeeded(act, 50)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prompts(act).isEmpty())
    }
}

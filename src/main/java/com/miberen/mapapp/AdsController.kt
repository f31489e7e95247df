package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * Base of the app's ads: banner views per activity, interstitials, consent. Ads stay enabled until
 * removeAds (the pro version) turns them off.
 *
 * @param layoutResId the layout of the banner view
 */
abstract class AdsController(private val layoutResId: Int) : ActivityAdsProvider, PiapAdsProvider {

    interface AdViewCallback {
        fun onBannerShown(banner: View)

        fun shouldShowBanner(): Boolean

        fun onPurchaseRequested()

        /** A failed banner load is tried again only when this says so. */
        fun shouldRetry(): Boolean = false

        fun onAdLoaded(adView: View) = onBannerShown(adView)
    }

    private var adsEnabled = true

    /** Activities the controller serves, in the order they were attached. */
    private val activities = LinkedHashSet<Activity>()

    fun isAdsEnabled(): Boolean = adsEnabled

    /** The licence handler of the variant decides: a licensed (pro) user sees no ads. */
    override fun checkLicense(ctx: Context): Boolean {
        val app = ctx.applicationContext as Application
        return ActivityRegistry.get(ctx).getLicenseHandler(app).isProUser(ctx)
    }

    /** The ad-free version is sold in the purchase dialog, which also links the store page. */
    override fun startPurchase(activity: FragmentActivity, storeUri: Uri) = showPurchaseDialog(activity, storeUri, null)

    /** The pro prompt (a licence gate's OK) offers the purchase. */
    override fun showPrompt(activity: FragmentActivity, uri: Uri) = showPurchaseDialog(activity, uri, null)

    /** The numbered prompt offers the purchase too; the dialog gets the prompt's number as "no". */
    override fun showPrompt(activity: FragmentActivity, adPos: Int, uri: Uri) = showPurchaseDialog(activity, uri, adPos)

    private fun showPurchaseDialog(activity: FragmentActivity, storeUri: Uri, no: Int?) {
        val dlg = PurchaseDialogFragment()
        dlg.arguments = Bundle().apply {
            putParcelable("market_uri", storeUri)
            no?.let { putInt("no", it) }
        }
        DialogHelper.show(activity, dlg)
    }

    open fun isConsentRequired(): Boolean = false

    open fun requestConsent(activity: Activity, cb: (ConsentResult) -> Unit) {
        cb(ConsentResult(true))
    }

    abstract fun canShowAds(): Boolean

    abstract fun createAdView(activity: Activity, viewStub: ViewStub, layoutResId: Int, callback: AdViewCallback?)

    abstract fun loadInterstitial(activity: Activity)

    abstract fun showInterstitial(activity: Activity): Boolean

    abstract fun showPrivacyOptions(activity: Activity, errorCallback: (msg: String) -> Unit)

    abstract fun getLabel(ctx: Context): String

    fun attach(activity: Activity) {
        activities.add(activity)
    }

    /** Shows the banner of this controller in the activity's view stub while ads are enabled. */
    fun attachBanner(activity: Activity, viewStub: ViewStub, callback: AdViewCallback?) {
        attach(activity)
        if (adsEnabled) {
            createAdView(activity, viewStub, layoutResId, callback)
        }
    }

    fun unregister(activity: Activity) {
        activities.remove(activity)
    }

    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    fun resume() {
        activities.toList().forEach { onResume(it) }
    }

    fun pause() {
        activities.toList().forEach { onPause(it) }
    }

    /** An interstitial, if one is loaded, is shown as the activity finishes. */
    fun beforeFinish(activity: Activity) {
        if (adsEnabled) showInterstitial(activity)
    }

    fun close(activity: Activity) {
        onDestroy(activity)
        unregister(activity)
    }

    fun release(activity: Activity) = close(activity)

    /** Turns ads off (the pro version) and drops the banners of the attached activities. */
    fun removeAds(activity: Activity) {
        adsEnabled = false
        attach(activity)
        activities.toList().forEach { close(it) }
    }

    /** Loads the banner again after a failed load. */
    protected fun retryAdLoad(activity: Activity, adView: AdView, callback: AdViewCallback) {
        if (adsEnabled && activities.contains(activity)) {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    protected open fun pauseAd(activity: Activity, adView: AdView) {
        adView.pause()
    }

    protected open fun resumeAd(activity: Activity, adView: AdView) {
        adView.resume()
    }
}

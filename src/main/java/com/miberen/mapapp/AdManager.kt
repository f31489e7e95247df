/*
 * Manages AdMob banner and interstitial ads and the user's ad consent through the User Messaging
 * Platform. Every consent result passes through notifyConsent, which records whether ads may be
 * requested; canShowAds reports that flag, and loadInterstitial checks it. Banner AdViews are
 * inflated from a ViewStub and kept one per activity. When a callback is given, a Go Pro banner is
 * placed next to a banner that fails to load. The activity lifecycle methods resume, pause and
 * destroy that activity's view and banner, and interstitials load into a single slot that is shown
 * once.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import ads.LabelView
import gopro.GoProLayouts

/**
 * A simple Ad-manager.
 *
 * @param ctx The context. Will use the application context internally.
 * @param admobInterstitialKey The ad-unit key. Will be used for interstitial ads.
 */
class AdManager(ctx: Context, layoutResId: Int, private val admobInterstitialKey: String) :
    AdsController(layoutResId) {

    private var interstitialAd: InterstitialAd? = null
    /**
     * Set to true only when a load succeeds, and cleared when a new load starts and after showing.
     * showInterstitial checks this flag rather than interstitialAd, because a previous ad stays in
     * interstitialAd.
     */
    private var interstitialLoaded = false

    /**
     * False until the first consent notification arrives. After that, the most recent consent
     * result sets it.
     */
    private var consentAllowsAds = false

    // holds the different ad-views per activity.
    private val adViews = HashMap<Activity, AdView>()

    // the Go Pro banners shown in place of ads that did not load, per activity.
    private val goProBanners = HashMap<Activity, View>()

    init {
        val appCtx = ctx.applicationContext
        // the initialization status is not needed
        MobileAds.initialize(appCtx) { _ -> }
    }

    override fun requestConsent(
        activity: Activity,
        cb: (ConsentResult) -> Unit
    ) {
        val ctx = activity.applicationContext
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(ctx)

        // The callback can run several times: once right away with the current state, then again
        // when the update succeeds or fails. After a form error it receives the error result and
        // then the canRequestAds result.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity
                ) { formError ->
                    if (formError != null) {
                        val msg =
                            String.format("%s: %s", formError.errorCode, formError.message)
                        notifyConsent(cb, ConsentResult(false, msg))
                    }

                    notifyConsent(cb, ConsentResult(consentInformation.canRequestAds()))
                }
            },
            {
                val msg = String.format("%s: %s", it.errorCode, it.message)
                notifyConsent(cb, ConsentResult(false, msg))
            }
        )

        // There's an initial call to inform about whatever state we're currently in...
        notifyConsent(cb, ConsentResult(consentInformation.canRequestAds()))
    }

    private fun notifyConsent(cb: (ConsentResult) -> Unit, result: ConsentResult) {
        // Every result overwrites the flag, so the latest notification decides canShowAds.
        consentAllowsAds = result.isAllowed()
        cb(result)
    }

    override fun canShowAds() = consentAllowsAds

    override fun createAdView(
        activity: Activity,
        viewStub: ViewStub,
        layoutResId: Int,
        callback: AdViewCallback?
    ) {
        // The layout must have an AdView as its root, or the cast throws a ClassCastException.
        viewStub.layoutResource = layoutResId
        val adView = viewStub.inflate() as AdView
        val adRequest = AdRequest.Builder().build()

        // With a null callback no listener is set, so a failed load is not retried and no Go Pro
        // banner appears.
        callback?.also { cb ->
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // A retry is started, but the view is still hidden and the banner shown at
                    // once.
                    if (cb.shouldRetry()) {
                        retryAdLoad(activity, adView, cb)
                    }
                    // hide the ad-view
                    adView.visibility = View.GONE
                    showGoProBanner(activity, adView, cb)
                }

                override fun onAdLoaded() {
                    cb.onAdLoaded(adView)
                }
            }
        }

        adView.loadAd(adRequest)

        // Only one ad view is kept per activity. A later call for the same activity replaces the
        // entry that onResume, onPause and onDestroy use.
        adViews[activity] = adView
    }

    /** In place of the missing ad, the Go Pro banner: a tap on it asks for the purchase of the pro version. */
    private fun showGoProBanner(activity: Activity, adView: AdView, cb: AdViewCallback) {
        // Nothing happens if the ad view has no ViewGroup parent or the activity already has a
        // banner. The banner goes directly after the ad view in the same parent.
        val parent = adView.parent as? ViewGroup ?: return
        if (goProBanners.containsKey(activity)) return
        val banner = LayoutInflater.from(activity).inflate(GoProLayouts.adBanner, parent, false)
        banner.setOnClickListener { cb.onPurchaseRequested() }
        parent.addView(banner, parent.indexOfChild(adView) + 1)
        goProBanners[activity] = banner
    }

    override fun loadInterstitial(activity: Activity) {
        // If ads are enabled and consent is missing, nothing loads. If ads are disabled, loading
        // goes ahead without checking consent.
        if (isAdsEnabled() && !canShowAds()) return

        interstitialLoaded = false
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(activity, admobInterstitialKey, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ia: InterstitialAd) {
                interstitialAd = ia
                interstitialLoaded = true
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.i(AdManager::class.java.name, "(onAdFailedToLoad()")
            }
        })
    }

    override fun showPrivacyOptions(activity: Activity, errorCallback: (msg: String) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
            formError?.also {
                errorCallback(it.message)

                Log.e("Ad consent", it.message)
            }
        }
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        val adView = adViews[activity]
        // isShown also requires the view's ancestors to be visible. onPause checks only the view's
        // own visibility, so an ad view hidden after a failed load is neither paused nor resumed.
        if (adView?.isShown == true) {
            resumeAd(activity, adView)
        }
    }

    override fun onPause(activity: Activity) {
        super.onPause(activity)
        val adView = adViews[activity]
        if (adView?.visibility == View.VISIBLE) {
            pauseAd(activity, adView)
        }
    }

    override fun showInterstitial(activity: Activity): Boolean {
        // Each loaded interstitial is shown at most once. A second call returns false until
        // another load succeeds.
        return if (interstitialLoaded) {
            interstitialAd?.show(activity)
            interstitialLoaded = false
            true
        } else false
    }

    override fun onDestroy(activity: Activity) {
        super.onDestroy(activity)
        // The banner is removed from both its parent and the map, so a later instance of the
        // activity can get a new one.
        goProBanners.remove(activity)?.let { (it.parent as? ViewGroup)?.removeView(it) }

        val adView = adViews[activity]
        if (null != adView) {
            adView.destroy()
            adViews.remove(activity)
        }
    }

    override fun getLabel(ctx: Context): String {
        return ctx.getString(LabelView.label)
    }

    companion object
}

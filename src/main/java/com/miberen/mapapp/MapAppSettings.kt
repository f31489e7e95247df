package com.miberen.mapapp

import android.app.Activity
import androidx.lifecycle.MutableLiveData

/**
 * The map screen's view of the app state: first start, start count, pro version and ads.
 */
class MapAppSettings(private val activity: Activity) {

    private var appStartCount = 0
    private var firstStart = false

    fun setAppStartCount(count: Int) {
        appStartCount = count
    }

    fun setFirstStart(first: Boolean) {
        firstStart = first
    }

    fun isFirstStart(): Boolean = firstStart

    /**
     * On the first start the map is moved to the app's area (updateOverlays).
     */
    fun shouldUpdateOverlays(): Boolean = firstStart

    fun isProVersion(): Boolean = AppStorageHelper.isLicensed(activity.application)

    fun showAds(): Boolean = !isProVersion()

    fun shouldShowAds(): Boolean = showAds()

    /**
     * Set to true when the pro version has just been bought; the map applies it then.
     */
    fun proVersionBoughtLiveData(): MutableLiveData<Boolean> = proVersionBought

    companion object {
        /** Set by a purchase that makes the user pro (IabBaseFragment.onPurchasesUpdated). */
        internal val proVersionBought = MutableLiveData(false)
    }
}

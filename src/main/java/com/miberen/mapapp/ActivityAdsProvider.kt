package com.miberen.mapapp

import android.net.Uri
import androidx.fragment.app.FragmentActivity

/** An ads provider that can also sell the ad-free version, starting the purchase from an activity. */
interface ActivityAdsProvider : AdsProvider {
    fun startPurchase(activity: FragmentActivity, storeUri: Uri)
}

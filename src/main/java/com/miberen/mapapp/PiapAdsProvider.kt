package com.miberen.mapapp

import android.net.Uri
import androidx.fragment.app.FragmentActivity

/**
 * An ads provider that offers the ad-free version from inside the app ("piap"): a prompt that
 * leads to its page at the given URI, for an ad position or in general.
 */
interface PiapAdsProvider : AdsProvider {
    fun showPrompt(activity: FragmentActivity, adPos: Int, uri: Uri)

    fun showPrompt(activity: FragmentActivity, uri: Uri)
}

package com.miberen.mapapp

import android.content.Context

/**
 * What the variant's ads configuration answers: whether a licence frees the user from ads.
 */
interface AdsProvider {
    fun checkLicense(ctx: Context): Boolean
}

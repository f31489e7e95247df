package com.miberen.mapapp

import android.content.Context

/**
 * Answers whether the user holds a licence: the pro version or a single feature flag.
 */
interface LicenseHandler {
    fun isProUser(ctx: Context): Boolean

    fun hasFeature(ctx: Context, feature: Int): Boolean
}

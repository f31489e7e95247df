package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri

/** A variant of the app with the given built-in layers and overlays, for the tests (the app's own variant waits on its map screen). */
open class TestVariant(private val layers: Array<Class<*>> = emptyArray(), private val overlays: Array<Class<*>> = emptyArray()) :
    MapAppSpecifics() {
    override fun getTileCacheInfoClass(key: String): Class<*>? = null
    override fun getAdsProvider(ctx: Context): AdsProvider = throw UnsupportedOperationException()
    override fun getLicenseHandler(application: Application): LicenseHandler = throw UnsupportedOperationException()
    override fun getAppVariant() = 8
    override fun getMapActivityClass(): Class<*> = Any::class.java
    override fun getTileCacheInfoClasses(): Array<Class<*>> = layers
    override fun getOverlayClasses(): Array<Class<*>> = overlays
    override fun getMarketUri(): Uri = Uri.EMPTY
}

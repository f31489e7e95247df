package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri

/**
 * The configuration of one variant of the app: its map screen, tile sources, ads, licence and
 * store page. The registry ([ActivityRegistry]) holds one of these.
 */
abstract class MapAppSpecifics {

    abstract fun getTileCacheInfoClass(key: String): Class<*>?

    abstract fun getAdsProvider(ctx: Context): AdsProvider

    abstract fun getLicenseHandler(application: Application): LicenseHandler

    abstract fun getAppVariant(): Int

    abstract fun getMapActivityClass(): Class<*>

    abstract fun getTileCacheInfoClasses(): Array<Class<*>>

    abstract fun getOverlayClasses(): Array<Class<*>>

    abstract fun getMarketUri(): Uri

    /** The store's billing of this variant: its licence handler. */
    open fun getBillingManager(application: Application): BillingManager =
        getLicenseHandler(application) as BillingManager

    /** The chance (0..1) that a map screen shows an ad banner: every map screen shows one. */
    open fun getAdProbability(): Double = 1.0

    /** Extra entries this variant adds to the map menu: none by default. */
    open fun getMenuExtensions(ctx: Context): List<Any>? = null

    /** The items of the given kind (app.items.ItemSource) this variant adds: none by default. */
    open fun getItems(kind: Enum<*>): Collection<Any>? = null

    /** The system checks this variant adds to the common ones: none by default. */
    open fun getSystemChecks(application: Application): List<MapTask>? = null

    /** The routing services of this variant: none unless a variant brings its own. */
    open fun getRouteProviders(): List<app.route2.RouteProvider> = emptyList()
}

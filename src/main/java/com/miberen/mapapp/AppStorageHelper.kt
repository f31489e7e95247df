package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.dialog2.ConfirmDialog
import app.geocode.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import location.ContextLocationProvider
import location.LocationProvider
import app.geo.DialogHelper
import app.geo.ErrorFormatter
import app.geo.FileUtils
import app.geo.Logger
import app.routes.FavoritesRepository
import sensors.GeoPoint
import sensors.GeoPoint3
import sensors.Waypoint
import theme.BoolResIds
import theme.CommonStrings
import java.io.File
import java.io.IOException

/**
 * Stateless helpers apart from two process-wide flags: a cached positive license result and a
 * guard against overlapping cache clears.
 */
object AppStorageHelper {

    /**
     * @param fragAct The current [FragmentActivity].
     * @param msg Support for custom message.
     */
    private fun showInfoDialog(fragAct: FragmentActivity, msg: String? = null) {
        // When msg is null the "msg" argument is left out entirely rather than stored as null.
        val w = UrlActionDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        msg?.apply { args.putString("msg", msg) }
        w.arguments = args
        DialogHelper.showDialog(fragAct, w)
    }

    private fun showMessageDialog(fragAct: FragmentActivity, msg: String, no: Int) {
        val fm = fragAct.supportFragmentManager
        showFragmentDialog(fm, msg, no)
    }

    /**
     * The number "no" travels with the dialog arguments so the dialog can tell which prompt it is
     * showing.
     */
    private fun showFragmentDialog(fragMan: FragmentManager, msg: String, no: Int) {
        val w = UrlActionDialogFragment()
        val args = Bundle()
        args.putBoolean("piap", true)
        args.putInt("no", no)
        args.putString("msg", msg)
        w.arguments = args
        DialogHelper.showDialogIn(fragMan, w)
    }

    private fun showPermissionRationale(ctx: Context, fragmentManager: FragmentManager, no: Int) {
        val dlg = ConfirmDialog()
        val args = Bundle()
        args.putString("title", ctx.getString(StringIds.permission_rationale_title))
        args.putCharSequence("msg_cs", ctx.getText(StringIds.permission_rationale_storage))
        args.putBoolean("bt.neg.visible", false)
        // The request code is passed on as "action" so the confirm callback can tell which
        // permission request it belongs to.
        args.putInt("action", no)
        dlg.arguments = args
        DialogHelper.showDialogIn(fragmentManager, dlg)
    }

    fun buildStoreUrl(ctx: Context, forWeb: Boolean = false): String {
        val sb = StringBuilder()
        when (StoreInfoProvider.current()) {
            StoreType.GOOGLE ->
                sb.append(
                    if (forWeb) "https://play.google.com/store/apps/details?id=" else "market://details?id="
                ).append(ctx.applicationContext.packageName)

            StoreType.AMAZON ->
                sb.append("https://www.amazon.com/gp/mas/dl/android?p=")
                    .append(ctx.applicationContext.packageName)

            StoreType.HUAWEI ->
                if (forWeb) {
                    sb.append("https://appgallery.huawei.com/#/app/YOUR_APP_ID")
                } else {
                    sb.append("appmarket://details?id=")
                        .append(ctx.applicationContext.packageName)
                }

            else ->
                sb.append(ctx.applicationContext.packageName)
        }

        return sb.toString()
    }

    /**
     * Return an instance of a [GeoPoint] for a route.
     *
     * @param gp Either a [GeoPoint] or a [Waypoint] to be converted into a [GeoPoint].
     * @return The converted point.
     */
    private fun toRoutePoint(gp: GeoPoint3): GeoPoint {
        // A GeoPoint is returned as the same instance. Any other GeoPoint3 is copied, and a
        // Waypoint's name is kept as the "name" attribute.
        return if (gp is GeoPoint)
            gp
        else {
            val p = GeoPoint(gp)
            if (gp is Waypoint)
                p.setAttribute("name", gp.name)
            p
        }
    }


    fun toWaypoint(ctx: Context, result: SearchResult?): Waypoint? {
        // A null result gives null. Type 1 results are looked up by id in the favorites
        // repository. Others become a new waypoint at the result's position, stamped with the
        // current time. The name falls back to displayName when name is null or blank.
        return if (result == null) null else
            if (result.type == 1) {
                FavoritesRepository.instance.getOrCreate(ctx).getWaypointById(result.id)
            } else {
                val wp = Waypoint(result.latitude, result.longitude, result.altitude, System.currentTimeMillis(), 12)
                wp.name = if (result.name != null && !result.name.isNullOrBlank()) result.name else result.displayName
                wp
            }
    }

    fun openRouteCalculation(activity: FragmentActivity, startPoint: GeoPoint3, endPoint: GeoPoint3) {
        // Both ends are converted so that "agPoints" carries only GeoPoint instances.
        val pts = arrayOf(toRoutePoint(startPoint), toRoutePoint(endPoint))
        val cls = ActivityRegistry.getAdsProviderFactory(activity).getRouteActivityClass()
        val intent = Intent(activity, cls).also {
            it.action = "android.intent.action.VIEW"
            // With SINGLE_TOP, a route activity already on top gets this intent through
            // onNewIntent instead of a new instance.
            it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            it.putExtra("com.miberen.view.what", "calc_route")
            it.putExtra("agPoints", arrayListOf(*pts))
        }
        activity.startActivity(intent)
    }

    fun openAppStore(activity: FragmentActivity) {
        val af = ActivityRegistry.getAdsProviderFactory(activity)
        // Starting the store URI can fail, for example when no app handles its scheme. The web URL
        // is then tried, and if there is none, the failure is only logged.
        try {
            val uri = af.getStoreUri()
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Logger.report(e)
            val sUrl = af.getStoreUrl()
            if (sUrl != null) {
                openUrl(activity, sUrl)
            }
        }
    }

    fun openUrl(activity: FragmentActivity, urlString: String) {
        // Any failure to start the view intent, such as no handler or an unusable URI, is reported
        // and shown as an error dialog instead of propagating.
        try {
            val intent = Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse(urlString) }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Logger.report(e)
            val dlg = ConfirmDialog()
            val args = Bundle()
            args.putString("title", activity.getString(CommonStrings.error_title))
            args.putString("msg", ErrorFormatter.format(e, activity))
            dlg.arguments = args
            DialogHelper.showDialog(activity, dlg)
        }
    }

    fun showFirstRatingPrompt(fragAct: FragmentActivity) {
        showInfoDialog(fragAct, fragAct.getString(StringIds.rating_prompt_first, 5))
    }

    fun showSecondRatingPrompt(fragAct: FragmentActivity) {
        showInfoDialog(fragAct, fragAct.getString(StringIds.rating_prompt_second, 10))
    }

    /** The same pro-version prompt, telling of the free version's limit of 10 in the words of [msgId]. */
    fun showLimitPrompt(fragAct: FragmentActivity, msgId: Int) {
        showInfoDialog(fragAct, fragAct.getString(msgId, 10))
    }

    fun showDefaultInfoDialog(activity: FragmentActivity) {
        showInfoDialog(activity)
    }

    /**
     * Show the prompt dialog with the given number.
     *
     * @param activity The current [FragmentActivity].
     * @param no The dialog number.
     */
    fun showDialogForNumber(activity: FragmentActivity, no: Int) {
        showMessageDialog(activity, activity.getString(StringIds.numbered_prompt_msg), no)
    }

    /**
     * Check if any license is available.
     *
     * @return True if license available.
     */
    fun isLicensed(application: Application): Boolean {
        // Only a positive check is cached, for the process lifetime. A negative result is checked
        // again on every call.
        if (licensed) return true
        val ctx = application.applicationContext
        val af = ActivityRegistry.getAdsProviderFactory(ctx).getAdsProvider(application)
        var result = af.checkLicense(ctx)
        if (result) {
            licensed = result
        }

        return result
    }

    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        return try {
            // If the package is missing, NameNotFoundException is thrown and mapped to false.
            ctx.packageManager.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Checks, if the hardware has a GPS built into it.
     *
     * @param ctx The Context to be used.
     *
     * @return true if it has a GPS, false else-wise.
     */
    fun hasGps(ctx: Context): Boolean {
        return ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    /**
     * Start the purchase flow now.
     */
    fun startPurchaseFlow(activity: FragmentActivity) {
        val af = ActivityRegistry.getAdsProviderFactory(activity)
        val app = activity.application
        val adsProvider = af.getAdsProvider(app)
        // Providers that are not an ActivityAdsProvider cannot start a purchase, and the call does
        // nothing.
        if (adsProvider is ActivityAdsProvider) {
            adsProvider.startPurchase(activity, af.getStoreUri())
        }
    }

    fun getWaypointsFromIntent(intent: Intent): ArrayList<Waypoint>? {
        // Returns null when the extra is absent, so a missing list can be told apart from an empty
        // one.
        return if (intent.hasExtra("wps")) intent.getParcelableArrayListExtra("wps")
        else null
    }

    fun getWaypointsDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, WAYPOINTS)
    }

    /**
     * Clear the cache folder.
     *
     * @param ctx The current context to be used.
     */
    fun clearCacheAsync(ctx: Context) {
        // The flag is reset in finally, so a failed clear does not block later calls.
        synchronized(this) {
            if (clearingCache) return // Don't launch multiple pruning tasks at the same time
            clearingCache = true
        }
        val bd = ctx.cacheDir

        CoroutineScope(Dispatchers.IO).launch {
            try {
                FileUtils.clearDirectory(bd)
            } catch (e: IOException) {
                Logger.report(e)
            } finally {
                clearingCache = false
            }
        }
    }

    /**
     * Check if WRITE_EXTERNAL_STORAGE permission is granted, if not ask for it.
     *
     * @param activity The current Activity/FragmentActivity.
     * @param fm The current FragmentManager.
     * @param requestCode The request code for rationale dialogs or the [ActivityCompat.requestPermissions] function.
     *
     * @return true if permission have been granted, false else-wise.
     */
    fun requestStoragePermission(activity: Activity, fm: FragmentManager, requestCode: Int): Boolean {
        // Returns true only when the permission is already granted. Otherwise the outcome arrives
        // later, through the rationale dialog or the permission result callback with requestCode,
        // and false is returned now.
        return if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                showPermissionRationale(activity, fm, requestCode)
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode
                )
            }
            false
        }
    }

    /**
     * Get the [LocationProvider] that is currently configured.
     */
    fun getLocationProvider(ctx: Context): LocationProvider {
        val appCtx = ctx.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
        val af = ActivityRegistry.getAdsProviderFactory(appCtx)
        // The elvis covers a null from the preferences API. If the manager cannot create the
        // stored type, ContextLocationProvider is used, so the result is never null.
        val selectedType = prefs.getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"
        val alm = af.getLocationProviderManager()
        return alm.createProvider(appCtx, selectedType) ?: ContextLocationProvider(appCtx)
    }

    /**
     * Check, if the app has been 'launched' often enough to indicate the need to say something
     * about donating.
     *
     * @param activity The current FragmentActivity.
     *
     * @return 'true' if the user should be 'prompted'.
     */
    fun shouldShowDonationPrompt(activity: Activity) = !isLicensed(activity.application)
            && (FavoritesRepository.instance.getOrCreate(activity).launchCount() >= 10)

    /**
     * Analyse the internal 'launch'-counter to see if it's time to prompt the user for rating.
     *
     * @param fragmentActivity The current FragmentActivity.
     *
     * @return 'true', if user has been prompted.
     */
    fun maybeShowRatingPrompt(fragmentActivity: FragmentActivity): Boolean {
        val app = fragmentActivity.application
        // Nothing here records that the prompt was shown. An unlicensed app with launchCount >= 10
        // gets it on every call.
        if (!isLicensed(app)) {
            val ctx = fragmentActivity.applicationContext
            val routeDB = FavoritesRepository.instance.getOrCreate(ctx)
            val launchCount = routeDB.launchCount()
            if (launchCount >= 10) {
                showSecondRatingPrompt(fragmentActivity)
                return true
            }
        }
        return false
    }

    /**
     * Get the version code of the app.
     *
     * @param ctx The current Context.
     *
     * @return App version code (integer) or -1 on error.
     */
    fun getVersionCode(ctx: Context): Int {
        // Returns -1 when the own package cannot be found.
        val version: Int
        version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.report(e)
            -1
        }
        return version
    }

    /**
     * Get the version name of the app.
     *
     * @param ctx The current Context.
     *
     * @return App version name or a fallback string on error.
     */
    fun getVersionName(ctx: Context): String {
        val version: String = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.report(e)
            ctx.getString(CommonStrings.version_fallback)
        }
        return version
    }

    private const val WAYPOINTS = "waypoints"

    private const val STORAGE_ROOT_KEY = "sdcard.cache.root"

    // flag to indicate, that a valid license has been found
    private var licensed = false
    @Volatile
    private var clearingCache = false

    fun getLayerCacheFile(ctx: Context, layer: TiledMapLayer?): File? {
        // Returns null for a null layer or a layer without a cache prefix. Otherwise the result is
        // tilecache/<cachePrefix> under the storage root (an online layer's tiles are kept there too).
        if (layer == null) return null

        val cachePrefix = layer.cachePrefix
        if (cachePrefix == null) {
            return null
        }
        return getTileCacheFile(
            ctx, cachePrefix
        )
    }

    /**
     * The first call stores the chosen root in preferences, and later calls reuse that path.
     * getExternalFilesDir returns null when shared storage is unavailable, and the public external
     * storage directory is used instead.
     */
    fun getStorageRoot(context: Context): File {
        val appCtx = if (context.applicationContext != null) context.applicationContext else context
        val prefs = PreferenceManager.getDefaultSharedPreferences(appCtx)
        val pathStr = prefs.getString(STORAGE_ROOT_KEY, null)
        val path = if (pathStr == null) {
            val storageRoot = appCtx.getExternalFilesDir(null) ?: Environment.getExternalStorageDirectory()
            val editor = prefs.edit()
            editor.putString(STORAGE_ROOT_KEY, storageRoot.absolutePath)
            editor.apply()
            storageRoot
        } else {
            File(pathStr)
        }
        // mkdir creates only the last path segment and its result is not checked, so the returned
        // directory may still be absent.
        if (!path.exists()) {
            path.mkdir()
        }
        // A failure to create the marker file is only logged, and the root is returned anyway.
        try {
            // assure, that the folder is excluded from media scanning
            val nomedia = File(path, ".nomedia")
            if (!nomedia.exists()) {
                @Suppress("UNUSED_VARIABLE") val res = nomedia.createNewFile()
            }
        } catch (e: IOException) {
            Logger.report(e)
        }
        return path
    }

    fun getSecondaryExternalDir(ctx: Context): File? {
        // Index 0 is the primary external volume. Index 1, when present, is the first secondary
        // one, and entries can be null for unavailable volumes.
        val dirs = ctx.getExternalFilesDirs(null)
        return if (dirs != null && dirs.size > 1) dirs[1] else null
    }

    fun getTileCacheFile(ctx: Context, localName: String): File {
        val tilecache = File(getStorageRoot(ctx), "tilecache/")
        return File(tilecache, localName)
    }

    /** The tilecache/ folder under the storage root. */
    fun getTileCacheRoot(ctx: Context): File = getOrCreateSubdir(ctx, "tilecache")

    /** On leaving the app the cache folder is cleared. */
    fun cleanupOnExit(ctx: Context) = clearCacheAsync(ctx)

    fun getBackupDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "backup")
    }

    /**
     * Return the calculated padding to use with the current MapView, depending on if the Waypoint
     * info or the wps details were shown.
     *
     * @param ctx The current Application Context.
     * @param mapView The current MapView component.
     * @param showWpInfo If wps info is shown currently.
     */
    fun getMapPadding(ctx: Context, mapView: MapViewHolder, showWpInfo: Boolean): Float {
        // Reduced padding applies only when the info panel is shown, use_default_map_padding is
        // false, and width minus panel width is at most three padding units. For example, width
        // 600, panel 400 and unit 80 give 200 <= 240, so the padding is reduced.
        val resources = ctx.resources
        var paddingPx = resources.getDimension(DimenIds.map_padding_default)
        if (showWpInfo && !resources.getBoolean(BoolResIds.use_default_map_padding)) {
            val defPadding = resources.getDimension(DimenIds.map_padding_unit)
            val paddingUpper = resources.getDimension(DimenIds.wp_info_panel_width)
            // The MapViewHolder must also be a View, otherwise this cast throws
            // ClassCastException.
            val availW = (mapView as View).width - paddingUpper
            val scaledW = 3 * defPadding
            if (availW > scaledW) {
                paddingPx = resources.getDimension(DimenIds.map_padding_default)
            } else {
                paddingPx = resources.getDimension(DimenIds.map_padding_reduced)
            }
        }
        return paddingPx
    }

    fun getMapsforgeDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "mapsforge")
    }

    fun getMapFilesDir(ctx: Context): File {
        return getExternalSubdir(ctx, "mapfiles")
    }

    /**
     * Inverse of fromEpsgString for the four listed codes. Other codes give null.
     */
    fun toEpsgString(epsg: Int) = when (epsg) {
        4267 -> "epsg:4267"
        4283 -> "epsg:4283"
        4326 -> "epsg:4326"
        27700 -> "epsg:27700"
        else -> null
    }

    /**
     * Unknown strings give -1.
     */
    fun fromEpsgString(coordRefPrefsString: String) = when (coordRefPrefsString) {
        "epsg:4267" -> 4267
        "epsg:4283" -> 4283
        "epsg:4326" -> 4326
        "epsg:27700" -> 27700
        else -> -1
    }

    /** The map layer last shown ("map.layer.id"), 0 when none was. */
    fun getDefaultLayerId(ctx: Context): Long =
        Math.max(0L, PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1L))

    /** Unlicensed, the store takes no more than 10 waypoints (folders not counted). */
    fun isWaypointLimitReached(ctx: Context): Boolean =
        !isLicensed(ctx.applicationContext as Application) &&
            FavoritesRepository.instance.getOrCreate(ctx).queryWaypoints("itemType=0", null).size >= 10

    /** When the waypoint limit is reached, shows the prompt about it and returns true (nothing may be saved). */
    fun checkWaypointLimit(activity: FragmentActivity): Boolean {
        if (!isWaypointLimitReached(activity)) return false
        showLimitPrompt(activity, R.string.waypoint_limit_msg)
        return true
    }

    /**
     * Round the value down to a multiple of 0.5, limited to the range from 1 to [maxValue].
     */
    fun clampToHalfSteps(value: Float, maxValue: Int): Float {
        // Examples: 2.7 floors to 5/2 = 2.5; 0.3 gives 0.0 and is raised to 1.0; 9.9 with maxValue
        // 8 gives 8.0. If maxValue is below 1, maxValue itself is returned.
        return Math.min(maxValue.toDouble(), Math.max(1.0, Math.floor((value * 2).toDouble()) / 2.0f)).toFloat()
    }


    fun getOrCreateSubdir(ctx: Context, name: String): File {
        val root = getStorageRoot(ctx)
        val subdir = File(root, name)
        if (!subdir.exists()) {
            subdir.mkdir()
        }
        return subdir
    }

    fun getShapesDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "shapes")
    }

    fun getTracksDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "tracks")
    }

    fun getRoutesDir(ctx: Context): File {
        return getOrCreateSubdir(ctx, "routes")
    }

    fun getCacheSubdir(ctx: Context): File {
        // This directory sits inside ctx.cacheDir, the directory clearCacheAsync works on.
        val cache = ctx.cacheDir
        val dir = File(cache, "cache")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun getTempDir(ctx: Context): File {
        val root = getStorageRoot(ctx)
        val dir = File(root, "tmp")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    private fun getExternalSubdir(ctx: Context, subDirName: String): File {
        // Unlike the other directory getters, this ignores the stored storage root and uses the
        // app's external files directory directly.
        val root = ctx.getExternalFilesDir(null)
        val dir = File(root, subDirName)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

}

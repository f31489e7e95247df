/*
 * Prepares the app at launch and reports progress to the UI through three LiveData values. On
 * construction it raises a stored start counter and fills in default values for a series of
 * preference XML resources. The UI then calls runStartupChecks. It runs fixed steps in order on
 * the IO dispatcher: check storage, set the map scale once, create the downloader, rebuild layer
 * lists and start the tracking service. Progress numbers are pushed on the main thread as it goes.
 * status stays AboutToStart until the checks finish, and then holds their final result.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.routes.CacheDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.FileUtils
import app.geo.Logger
import app.geo.PreferenceDefaults
import theme.CommonStrings

@Suppress("deprecation")
class StartupViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Ok: All checks passed more or less. Warnings are possible.
     * ErrorCacheDirNotWritable: the cache dir is not writeable
     * WarningLowMemory: less than 1 MB is free in the cache dir
     */
    enum class StartupStatus { Ok, WarningLowMemory, ErrorCacheDirNotWritable, AboutToStart }

    private val layerManager = CacheDownloader.get(app.applicationContext)
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    /**
     * Holds the last step number passed to updateProgressState: 0 before any checks, then 1, 3, 4,
     * 5, 7 and 9 as steps complete.
     */
    private val progressData = MutableLiveData<Int>(0)
    private val messageData = MutableLiveData<String>("")
    private val statusData = MutableLiveData(StartupStatus.AboutToStart)

    var isRecoveryMode = false
    var isInitialized = false

    private var layerId: Long = 0

    val progress: MutableLiveData<Int>
        get() = progressData

    val message: MutableLiveData<String>
        get() = messageData

    val status: MutableLiveData<StartupStatus>
        get() = statusData

    init {
        // The counter goes up by one each time this view model is constructed. It starts at 0 when
        // the key is absent, so the first launch stores 1.
        val startCount = prefs.getInt("app_sc", 0)
        prefs.edit().putInt("app_sc", startCount + 1).apply()

        // Make sure that defaults have been set before continuing
        val appCtx = app.applicationContext
        PreferenceManager.setDefaultValues(appCtx, PrefXmlRes.b, false)

        val prefDefaults = PreferenceDefaults
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.e, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.t, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.u, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.i, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.j, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.k, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.l, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.m, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.n, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.g, false)
        prefDefaults.setDefaultValues(appCtx, PrefXmlRes.w, false)

        val defaultPrefs = DefaultPrefs.getOrCreate(appCtx)
        defaultPrefs.initDefaults(appCtx, prefs, false)
    }

    /**
     * Switches to the main thread because LiveData.value may only be set there. Only step 1
     * changes the message; other steps leave the earlier text in place.
     */
    private suspend fun updateProgressState(step: Int) {
        withContext(Dispatchers.Main) {
            progressData.value = step

            val ctx = getApplication<Application>().applicationContext

            when (step) {
                1 -> messageData.value = ctx.getString(CommonStrings.startupMessage)
            }
        }
    }

    private suspend fun prepareLayers() {
        // currently does nothing
    }

    /**
     * Run the startup tasks and update the progress and state LiveData.
     */
    fun runStartupChecks() {
        // The outer coroutine runs on Main, so statusData.value is set on the main thread once the
        // IO block returns its result.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val result = withContext(Dispatchers.IO) {

                var result = StartupStatus.Ok

                try {
                    updateProgressState(1)

                    updateProgressState(3)
                    prepareLayers()

                    val appCtx = getApplication<Application>().applicationContext
                    val cacheRoot = AppStorageHelper.getStorageRoot(appCtx)

                    // An unwritable storage root ends the checks right away. The later steps are
                    // skipped and progress stays at 3.
                    if (!FileUtils.isWritable(cacheRoot)) {
                        result = StartupStatus.ErrorCacheDirNotWritable
                        return@withContext result
                    } else {
                        // Free space is measured only if the root already exists. Low space is a
                        // warning only, so the checks go on and that warning becomes the final
                        // status unless an error follows.
                        if (cacheRoot.exists()) {
                            val freeSpace = FileUtils.getFreeSpace(cacheRoot)
                            /* less than 1 MB available */
                            if (freeSpace < 1048576) {
                                result = StartupStatus.WarningLowMemory
                            }
                        }
                    }

                    val layers = layerManager.getLayers(getApplication())
                    if (!layers.isNullOrEmpty()) {
                        // a listed layer can't be handled here and ends the checks
                        throw NullPointerException()
                    }

                    // The bs.inited flag makes the scale be written only once. If densityDpi is 0,
                    // the flag stays false and the scale is tried again on the next start.
                    if (!prefs.getBoolean("bs.inited", false)) {
                        val densityDpi = appCtx.resources.configuration.densityDpi

                        if (densityDpi != 0) {
                            // The raw value is densityDpi over 160. For example, 480 dpi gives 3.0
                            // before clampToHalfSteps is applied with 2.
                            val scale = AppStorageHelper.clampToHalfSteps(
                                    densityDpi / 160f,
                                    2
                            )

                            prefs.edit().apply {
                                putFloat("map.scale", scale)
                                putBoolean("bs.inited", true)
                            }.apply()
                        }
                    }

                    prepareLayers()
                    updateProgressState(4)

                    // A missing key reads as -1 and any negative stored id is raised to 0, so
                    // layerId is never below 0.
                    layerId = Math.max(0, prefs.getLong("map.layer.id", -1))

                    CacheDownloader.getOrCreate(appCtx)

                    updateProgressState(5)

                    layerManager.rebuildLayerLists(appCtx)
                    prepareLayers()
                    updateProgressState(7)

                    // start tracking service
                    appCtx.startService(Intent(appCtx, TrackingService::class.java))
                    prepareLayers()
                    updateProgressState(9)
                } catch (e: Exception) {
                    // Any exception stops the remaining steps. The status returned is whatever was
                    // set before it: Ok or WarningLowMemory.
                    Logger.report(e)
                }
                result
            }

            statusData.value = result
        }
    }
}

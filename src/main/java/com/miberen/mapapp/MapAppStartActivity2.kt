/*
 * Runs the app's startup sequence before the main screen opens. While the license is not yet
 * accepted, a license fragment is shown first. onClose stores the acceptance and opens the cache
 * root dialog, and picking a folder there starts the view model's startup checks. Those checks
 * publish progress, message and status as observed data, and handleState turns the status into a
 * dialog or into billing setup. Dialog callbacks keyed by action codes finish, open cache root
 * selection, request storage permission or continue to billing. A successful billing setup
 * launches the main activity with extras taken from the launching intent.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.dialog2.CacheDirDialog
import app.dialog2.CacheRootDialog
import app.dialog2.ConfirmDialog
import app.dialog2.ConfirmDialog.ConfirmListener
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ThemeHelper
import sensors.GeoPoint
import theme.CommonStrings
import theme.DialogStyles
import java.io.File

/**
 * The proper start-activity.
 *
 */
class MapAppStartActivity2 : FragmentActivity(), ConfirmListener, Refreshable,
    CacheRootDialog.CacheRootListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private lateinit var prgBar: ProgressBar
    private lateinit var prgStatusTV: TextView
    /**
     * Scoped to this activity, so isInitialized, isRecoveryMode and the observed data outlive
     * configuration changes.
     */
    private val viewModel: StartupViewModel by viewModels()

    /**
     * Ok continues to billing, low memory asks for confirmation, and an unwritable cache dir
     * offers another dir. Any other status does nothing here.
     */
    private fun handleState(result: StartupViewModel.StartupStatus) {
        when (result) {
            StartupViewModel.StartupStatus.Ok -> setupBilling()
            StartupViewModel.StartupStatus.WarningLowMemory -> {
                val dlg = ConfirmDialog()
                val args = Bundle()
                args.putString("title", getString(StringIds2.low_memory_title))
                args.putString("msg", getString(StringIds2.low_memory_msg))
                args.putString("bt.pos.txt", getString(StringIds2.button_continue))
                args.putString("bt.neg.txt", getString(CommonStrings.cancel))
                // Action 1: the positive button still goes on to billing setup, while a dialog
                // result with code 1 finishes the activity.
                args.putInt("action", 1)
                dlg.arguments = args
                DialogHelper.showDialog(supportFragmentManager, dlg, true)
            }

            StartupViewModel.StartupStatus.ErrorCacheDirNotWritable -> {
                // The cache dir dialog is offered only when a secondary external dir exists.
                // Otherwise this status leaves the screen unchanged.
                val secondaryDirExists = AppStorageHelper.getSecondaryExternalDir(this) != null
                if (secondaryDirExists) {
                    val cacheDirDialog = CacheDirDialog()
                    val args = Bundle()
                    args.putInt("action", 3)
                    args.putString("bt.neg.txt", getString(CommonStrings.cancel))
                    args.putString("bt.pos.txt", getString(StringIds2.select_cache_dir))
                    cacheDirDialog.arguments = args
                    // commitAllowingStateLoss lets the dialog be added even after the activity
                    // state was saved, at the cost of it possibly not being restored.
                    supportFragmentManager.beginTransaction().add(cacheDirDialog, "dialog")
                        .commitAllowingStateLoss()
                }
            }

            else -> {

            }
        }
    }

    /**
     * Show a dialog to choose one of the possible cache-sources (e.g. external SDCards)
     */
    private fun showCacheRootDialog() {
        // onRequestPermissionsResult uses the tag dlg.cache_root to find this dialog again.
        val dlg = CacheRootDialog()
        dlg.setStyle(DialogFragment.STYLE_NORMAL, DialogStyles.DEFAULT)
        dlg.show(supportFragmentManager, "dlg.cache_root")
    }

    /**
     * Opens the activity for selecting the cache root and closes this one.
     */
    private fun openCacheRootSelection() {
        startActivity(Intent(this, CacheRootSelectionActivity::class.java))
        finish()
    }

    /**
     * Start the main-activity.
     */
    private fun startMainActivity() {
        val startActivityClass = ActivityRegistry.resolve(this).getStartActivityClass()
        val intent = Intent(this, startActivityClass)
        // frst.strt is added only on a launch where the license had not been accepted yet.
        if (viewModel.isInitialized) {
            intent.putExtra("frst.strt", true)
        }

        // The recovery_mode extra of the launching intent is passed on.
        if (viewModel.isRecoveryMode) {
            intent.putExtra("recovery_mode", true)
        }

        // check if activity was started by intent with action
        var action = this.intent.action
        // A known action takes precedence, and geo data is read only when no listed action is
        // present.
        if (action != null && IntentActions.actions.contains(action)) {
            intent.putExtra("as_action", action)
        } else {
            // alternatively, check if there is a geo: based link from outside that initiated the call
            val data = this.intent.data
            if (data != null) {
                // format: scheme:lat,lon
                if (data.scheme?.startsWith("geo") == true) {
                    val urlStr = data.toString()
                    Logger.log("intent geo: $urlStr")

                    // extract lat-lon values from 'geo:lat,lon'
                    if (urlStr.length > 4) {
                        // Drops the leading "geo:" and a query. For example, "geo:48.2,16.37?z=12"
                        // gives lat 48.2 and lon 16.37, and parts after a second comma are ignored.
                        val latlonRaw = urlStr.substring(4).substringBefore('?')
                        val pair = latlonRaw.split(',')
                        // With fewer than two parts, no start location is added and the main
                        // activity starts normally.
                        if (pair.size >= 2) {
                            val latStr = pair[0]
                            val lonStr = pair[1]
                            try {
                                val lat = latStr.toDouble()
                                val lon = lonStr.toDouble()

                                // if proper lat-lon values could be extracted, add the geo-point to
                                // the start intent
                                intent.putExtra("map_start_location", GeoPoint(lat, lon))
                            } catch (e: Exception) {
                                Logger.report(e)
                            }

                        }
                    }
                }
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        // Finishing removes the start screen, so going back from the main activity does not return
        // here.
        finish()
    }

    /**
     * Setup the billing engine or decide what to do if billing is not supported.
     */
    private fun setupBilling() {
        val components = ActivityRegistry.resolve(this)
        val billingManager = components.getBillingManager(application)

        // When billing is unsupported, a dialog without a negative button text is shown with
        // action 5, and its positive button calls setupBilling again.
        if (billingManager.isSupported(this)) {
            billingManager.initialize(application, object : BillingManager.InitListener {
                override fun onInitFinished(initResult: BillingManager.InitResult) {
                    // The callback can arrive after the activity is finishing, and then it starts
                    // nothing and shows no dialog.
                    if (!isFinishing) {
                        Logger.log("IAB setup finished with state $initResult")
                        // Any status other than ERROR counts as success and opens the main
                        // activity.
                        if (initResult.status != BillingManager.InitResult.Status.ERROR) {
                            startMainActivity()
                        } else {
                            val dlg = ConfirmDialog()
                            val args = Bundle()
                            args.putString(
                                "title",
                                getString(CommonStrings.error)
                            )
                            args.putString("msg", initResult.message)
                            args.putString(
                                "bt.pos.txt",
                                getString(StringIds2.button_continue)
                            )
                            args.putString(
                                "bt.neg.txt",
                                getString(CommonStrings.cancel)
                            )
                            // Action 5: cancel finishes the activity, and continue runs
                            // setupBilling again.
                            args.putInt("action", 5)
                            dlg.arguments = args
                            DialogHelper.showDialog(supportFragmentManager, dlg, true)
                        }
                    }
                }
            })
        } else {
            val dlg = ConfirmDialog()
            val args = Bundle()
            args.putString("title", getString(CommonStrings.error))
            args.putString("msg", getString(StringIds2.billing_not_supported))
            args.putString("bt.pos.txt", getString(StringIds2.button_continue))
            args.putBoolean("dlg_cnc", false)
            args.putBoolean("bt.neg.visible", false)
            args.putInt("action", 5)
            dlg.arguments = args
            DialogHelper.showDialog(supportFragmentManager, dlg, true)
        }
    }

    private fun getDefaultPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Cancel is handled only for action 5, where it finishes. For other codes nothing happens
     * here.
     */
    override fun onDialogNegative(actionCode: Int) {
        when (actionCode) {
            5 -> finish()
        }
    }

    override fun onRefresh() {
        finish()
    }

    override fun onDialogNeutral(actionCode: Int) {
        // not used atm
    }

    /**
     * Stores the acceptance, so a later fresh onCreate finds lic.accepted and goes straight to the
     * startup checks.
     */
    override fun onClose() {
        // set the user has accepted the license.
        val edit = getDefaultPrefs().edit()
        edit.putBoolean("lic.accepted", true)
        // apply writes in the background, and the new value is already visible to later reads from
        // these preferences.
        edit.apply()

        // now we can set the cache root
        showCacheRootDialog()
    }

    /**
     * Codes 2 and 3 both lead to cache root selection. Code 17 requests the storage permission
     * with 17 as the request code, so onRequestPermissionsResult can route the answer back to the
     * cache root dialog.
     */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            1 -> finish()
            2 -> openCacheRootSelection()
            3 -> openCacheRootSelection()
            17 -> ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                actionCode
            )
            5 -> finish()
        }
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            // Continuing past any of these warnings or errors resumes the normal start through
            // billing setup.
            1, 2, 3, 5 -> {
                setupBilling()
            }

        }
    }

    /**
     * Stores the chosen root and marks it as picked from the list, then reruns the startup checks,
     * whose status arrives in handleState.
     */
    override fun folderSelected(cacheRoot: File) {
        val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
        edit.putString("sdcard.cache.root", cacheRoot.absolutePath)
        edit.putBoolean("cache_selected_from_list", true)
        edit.apply()

        viewModel.runStartupChecks()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = getDefaultPrefs()
        // The night mode is settled before super.onCreate, so the first inflation already uses it.
        if (!ThemeHelper.supportsNightMode(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            ThemeHelper.applyThemePreference(prefs)
        }

        super.onCreate(savedInstanceState)

        Logger.init(applicationContext)
        // Taken from the launching intent and kept in the view model, so startMainActivity can
        // pass it on.
        viewModel.isRecoveryMode = intent.getBooleanExtra(
            "recovery_mode",
            false
        )

        setContentView(ResourceIds.layout.mapapp_start2)

        prgBar = findViewById<ProgressBar>(AppResourceIds.id.pb).apply {
            // The bar runs from 0 to 10 and starts at 1 until the view model publishes progress.
            max = 10
            progress = 1
        }

        prgStatusTV = findViewById(AppResourceIds.id.status_msg)

        // These observers are tied to the activity lifecycle. Updates reach only a started
        // activity and are delivered again after recreation.
        viewModel.progress.observe(this) { value -> prgBar.progress = value }
        viewModel.message.observe(this) { msg -> prgStatusTV.text = msg }
        viewModel.status.observe(this) { state -> handleState(state) }


        // After recreation the observers are attached again, but neither the checks nor the
        // license fragment are started a second time.
        if (savedInstanceState != null) return

        // True while the license has not been accepted, meaning the license flow is still due on
        // this launch.
        viewModel.isInitialized =
            !prefs.getBoolean("lic.accepted", false)

        // proceed with the app startup
        if (!viewModel.isInitialized) {
            viewModel.runStartupChecks()
        } else {
            // show the license dialog
            val licFrag = LicenseFragment()

            val isTablet = resources.getBoolean(IdResources.bool.is_tablet)
            // The consent tab is requested only on tablets for which consent info exists.
            val showEuAdsConsent = isTablet && ActivityRegistry.resolve(applicationContext)
                .getConsentInfo(applicationContext) != null

            if (!showEuAdsConsent) {
                supportFragmentManager.beginTransaction()
                    .add(AppResourceIds.id.root, licFrag, "lic")
                    .commit()
            } else {
                val args = Bundle()
                args.putBoolean("euAdsConsentTab", true)
                licFrag.arguments = args
                supportFragmentManager.beginTransaction()
                    .add(AppResourceIds.id.root, licFrag, "lic")
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any denial or cancelled request finishes the activity, whatever the request code.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }

        when (requestCode) {
            17 -> {
                // The dialog is found by the tag from showCacheRootDialog. If it is no longer
                // there, the nullable cast yields null and nothing is called.
                val dlg = supportFragmentManager.findFragmentByTag("dlg.cache_root")
                (dlg as CacheRootDialog?)?.onPermissionGranted()
            }
        }
    }
}

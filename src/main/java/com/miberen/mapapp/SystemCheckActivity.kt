/*
 * Runs a list of device and app checks and shows each one's state in a grid, where tapping a check
 * that did not succeed starts that check's remedy. createChecks builds the check array, then
 * onResume binds it to a CheckAdapter and calls runChecks. runChecks executes the checks one after
 * another on the IO dispatcher and redraws the grid after each one. The running flag is shared by
 * the coroutine, the click listener and the options menu: while it is true, taps are ignored and
 * the rerun item is disabled. Each nested check implements runTask, which may set lastError and
 * returns a result, and onPrepare, which opens a settings screen, shows a dialog or requests a
 * permission.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar

import app.geo.BatteryOptimizationHelper
import app.geo.ConnectivityHelper
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.Logger
import app.geo.LocationUtil
import app.geo.MarkdownBuilder
import app.geo.PermissionHelper
import app.dialog2.ConfirmDialog
import res.AppStrings
import theme.AnimRes
import theme.CommonStrings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * The activity showing the result of the system checks.
 */
class SystemCheckActivity : BaseActivity() {

    /**
     * Anchor view for the snackbar shown after a run in which any check failed.
     */
    private lateinit var root: View

    private lateinit var gridView: GridView
    private lateinit var viewFlipper: ViewFlipper
    /**
     * The same array instances go to the adapter and to runChecks, so whatever state a check
     * records while executing is what the grid draws on invalidateViews.
     */
    private lateinit var systemChecksArray: Array<MapTask>
    /**
     * Starts true, so taps are ignored and the rerun item stays disabled until the first run
     * finishes; it is set true again at the start of each run and false after the last check.
     */
    private var running = true
    /**
     * onResume skips starting another run while this job is active, and onDestroy cancels it.
     */
    private var checksJob: Job? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.n1)
        root = findViewById(AppResourceIds.V4)
        viewFlipper = findViewById(AppResourceIds.ia)
        viewFlipper.displayedChild = 1

        gridView = findViewById(android.R.id.list)
        // The grid shows this view in place of items while its adapter is missing or empty, which
        // is the case until onResume sets the first adapter.
        gridView.emptyView = findViewById(AppResourceIds.N1)
        // Only builds the check objects; nothing runs until onResume binds the adapter and calls
        // runChecks.
        createChecks()

        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                if (!running) {
                    // Reached only when no run is in progress. The cast assumes every grid item is
                    // an AbstractMapTask, and a check's remedy is started only if that check did
                    // not succeed.
                    val check = gridView.getItemAtPosition(position) as AbstractMapTask
                    if (!check.isSucceeded()) {
                        // The storage root is read again at tap time, so a remedy sees the current
                        // root.
                        check.onPrepare(this, AppStorageHelper.getStorageRoot(this))
                    }
                }
            }
        val animation = AnimationUtils.loadAnimation(this, AnimRes.a)
        // Column and row delays of 0.2 of the animation duration make the grid cells animate in
        // staggered.
        gridView.layoutAnimation = GridLayoutAnimationController(animation, 0.2f, 0.2f)
    }

    /**
     * List order is the order of execution and of display: built-in checks, version-gated ones,
     * loaded checks, network-only checks, and the cities database check last.
     */
    private fun createChecks() {
        val licensed = AppStorageHelper.isLicensed(application)

        val tmpList = mutableListOf<MapTask>()
        tmpList.add(NetworkCheck(this))
        tmpList.add(CacheRootCheck(this))
        tmpList.add(StorageSpaceCheck(this))
        tmpList.add(LocationCheck(this))
        // The background location check is added only on API 29 and later, and the notification
        // permission check only on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tmpList.add(BackgroundLocationCheck(this))
        }
        tmpList.add(BatteryOptimizationCheck(this))
        tmpList.add(AdsProviderCheck(this))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            tmpList.add(NotificationPermissionCheck(this))
        }
        // A null result adds nothing. Loaded checks that require a license are kept only when
        // licensed; for example, with licensed false and three loaded checks of which one requires
        // a license, two are added.
        ActivityRegistry.resolve(applicationContext).loadChecks(application)?.let { checks ->
            checks.forEach { check ->
                if (check.requiresLicense()) {
                    if (licensed) tmpList.add(check)
                } else {
                    tmpList.add(check)
                }
            }
        }

        // Connectivity is tested once while the list is built; when offline at that moment, the
        // two server checks are left out entirely rather than listed as failed.
        if (ConnectivityHelper.isConnected(this)) {
            tmpList.add(AtlowebConnectionCheck(this))
            tmpList.add(NtpTimeCheck(this))
        }
        tmpList.add(CitiesDatabaseCheck(this))

        // Replaces the array reference only; an adapter built earlier keeps its old items until a
        // new CheckAdapter is set.
        systemChecksArray = tmpList.toTypedArray()
    }

    /**
     * Item ids 1 to 4 match the branches of onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, 1, 0, StringIds2.G2)
        menu.add(Menu.NONE, 2, 0, R.string.menu_run_checks_again)
        menu.add(Menu.NONE, 3, 0, R.string.menu_report)
        menu.add(Menu.NONE, 4, 0, R.string.menu_storage_speed_test)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The rerun item is enabled only after a run has completed; the invalidateOptionsMenu call
        // in runChecks makes this run again.
        menu.findItem(2)?.isEnabled = !running
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                startActivity(Intent(this, ALocationProviderDiagnosticsActivity::class.java))
                true
            }

            2 -> {
                // Builds fresh check objects, so earlier results are dropped, then rebinds the
                // grid to the new array before starting a new run.
                createChecks()
                gridView.adapter = CheckAdapter(baseContext, layoutInflater, systemChecksArray)
                runChecks(*systemChecksArray)
                true
            }

            3 -> {
                // The report text reaches the ConfirmDialog through its "title" and "msg"
                // arguments.
                val mdReport = buildReport()
                val dlg = ConfirmDialog()
                dlg.arguments = Bundle().apply {
                    putString("title", "MD Report")
                    putString("msg", mdReport)
                }
                DialogHelper.showDialog(this, dlg)
                true
            }

            4 -> {
                val intent = Intent(this, SDCardSpeedTestFragmentActivity::class.java)
                // The storage root is passed as a file Uri under the "pUri" extra.
                intent.putExtra("pUri", Uri.fromFile(AppStorageHelper.getStorageRoot(baseContext)))
                startActivity(intent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Produces a heading, a timestamp, the device name with its SDK level, then for each adapter
     * item a level-2 heading "label : true/false" followed by that check's message; for example, a
     * failed check labelled Network with lastError text "offline" gives "Network : false" and then
     * "offline".
     */
    private fun buildReport(): String {
        val md = MarkdownBuilder()
        md.appendHeading("${getString(AppStrings.E0)} Report")
        md.appendParagraph(DateFormatter.formatDateTime(System.currentTimeMillis()))
        md.appendParagraph("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        md.appendParagraph("")
        for (i in 0 until gridView.adapter.count) {
            val check = gridView.adapter.getItem(i) as AbstractMapTask
            md.appendHeading("${check.label.text} : ${check.isSucceeded()}", 2)
            // getSummary is used as the fallback when lastError is null or its text is null.
            var summary = if (check.lastError != null) {
                check.lastError?.text
            } else {
                null
            }
            if (summary == null) {
                summary = check.getSummary(applicationContext)
            }
            md.appendParagraph(summary)
            md.appendParagraph("")
        }
        return md.toString()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 47156 is the request code BackgroundLocationCheck uses. A denial as the first result
        // opens the app settings, while an empty result array gives null and does nothing.
        if (requestCode == 47156 && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            PermissionHelper.openAppSettings(applicationContext)
        }
    }

    override fun onResume() {
        super.onResume()
        // Keeps a second run from starting while one is active, for example when returning from a
        // remedy screen. Otherwise each resume reruns the same check objects, so results reflect
        // changes made in settings.
        if (checksJob?.isActive == true) return

        gridView.adapter = CheckAdapter(baseContext, layoutInflater, systemChecksArray)
        viewFlipper.displayedChild = 0
        runChecks(*systemChecksArray)
    }

    override fun onDestroy() {
        // The scope in runChecks is not tied to the lifecycle, so cancelling this job is what
        // stops it. Cancellation takes effect at the next suspension point, so a check that is
        // already executing finishes first.
        checksJob?.cancel()
        super.onDestroy()
    }

    private fun runChecks(vararg checks: MapTask) {
        val cacheRootDir = AppStorageHelper.getStorageRoot(this)
        // A new Main-dispatched scope is created for each run; its job is kept so onResume and
        // onDestroy can see it.
        checksJob = CoroutineScope(Dispatchers.Main).launch {
            val (successful, failed) = withContext(Dispatchers.IO) {
                var checksPassed = 0
                var checksFailed = 0
                running = true
                for (check in checks) {
                    // Ok and Warn count as passed and any other result counts as failed; for
                    // example, Ok, Warn and Error give 2 passed and 1 failed.
                    val result = check.execute(this@SystemCheckActivity, cacheRootDir)
                    if (result == MapTask.TaskResult.Ok || result == MapTask.TaskResult.Warn) {
                        checksPassed++
                    } else {
                        checksFailed++
                    }
                    // Views may only be touched on the main thread, so each redraw hops back
                    // there; redrawing after every check updates the rows one by one.
                    withContext(Dispatchers.Main) {
                        gridView.invalidateViews()
                    }
                }
                // The pair is destructured into successful and failed, and only failed is read
                // afterwards.
                checksPassed to checksFailed
            }
            // Cleared on the main thread only after every check has returned.
            running = false

            gridView.invalidateViews()
            invalidateOptionsMenu()
            // Any failure shows a long snackbar whose OK action only dismisses it. The stored flag
            // is true only when failed is 0; for example, 1 failed stores false under
            // "all_syschecks_passed".
            val allSucceeded = if (failed > 0) {
                Snackbar.make(root, AppStrings.i, Snackbar.LENGTH_LONG).setAction(
                    android.R.string.ok
                ) { /* ignore */ }.show()
                false
            } else true
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean("all_syschecks_passed", allSucceeded)
                .apply()

        }
    }


    /**
     * The adapter for the check items.
     */
    private class CheckAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        items: Array<MapTask>
    ) : ArrayAdapter<MapTask>(ctx, -1, items) {

        /**
         * Every row accepts taps, including rows still running or already succeeded; the click
         * listener in onCreate does the filtering.
         */
        override fun isEnabled(position: Int): Boolean = true

        /**
         * Reuses convertView when given. A newly inflated row gets a ViewHolder that also captures
         * the layout's original label colors and text, so a recycled row can be reset when it
         * shows a check that is still running.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rootView = convertView ?: inflater.inflate(ResourceIds.l1, parent, false).also {
                val holder = ViewHolder()
                holder.tvLabel = it.findViewById(AppResourceIds.l8)
                holder.tvTook = it.findViewById(AppResourceIds.L9)
                holder.viewswitcher = it.findViewById(AppResourceIds.ma)
                holder.viewIcon = it.findViewById(AppResourceIds.W2)
                holder.defaultLabelColors = holder.tvLabel.textColors
                holder.defaultTook = holder.tvTook.text
                it.tag = holder
            }

            val item = getItem(position)
            if (item != null) {
                val holder = rootView.tag as ViewHolder
                holder.tvLabel.text = item.getTitle(context)
                // A finished check switches to child 1, colors the label and picks the icon by
                // success, and shows the summary; a running check shows child 0 with the default
                // colors and text restored.
                if (!item.isRunning()) {
                    holder.viewswitcher.displayedChild = 1
                    if (item.isSucceeded()) {
                        holder.tvLabel.setTextColor(okColor)
                        holder.viewIcon.setBackgroundResource(item.getIconResId(true))
                    } else {
                        holder.tvLabel.setTextColor(errorColor)
                        holder.viewIcon.setBackgroundResource(item.getIconResId(false))
                    }
                    holder.tvTook.text = item.getSummary(context)
                } else {
                    holder.viewswitcher.displayedChild = 0
                    holder.tvLabel.setTextColor(holder.defaultLabelColors)
                    holder.tvTook.text = holder.defaultTook
                }
            }

            return rootView
        }
    }

    /**
     * Per-row cache of looked-up views plus the default label colors and text taken from the
     * freshly inflated layout.
     */
    private class ViewHolder {
        lateinit var   tvLabel: TextView
        lateinit var   tvTook: TextView
        lateinit var   viewswitcher: ViewSwitcher
        lateinit var   viewIcon: View
        lateinit var   defaultLabelColors: ColorStateList
        var   defaultTook: CharSequence? = null
    }

    companion object {
        /**
         * Label text colors for finished rows: okColor for succeeded checks and errorColor for the
         * others.
         */
        val okColor = Color.parseColor("#ff689f38")
        val errorColor = Color.parseColor("#ffd55027")
        private val accentColor = Color.parseColor("#ff2750d5")
    }

    /**
     * Checks location access.
     */
    private class LocationCheck(activity: Activity) : AbstractMapTask(
        activity.applicationContext,
        MapTask.TaskMessage(activity.getString(CommonStrings.K), "Location Access")
    ) {
        /**
         * False only when the fine or background permission is missing, and reset at the start of
         * each run; onPrepare uses it to choose between a permission request and the location
         * settings.
         */
        private var granted = true

        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            granted = true
            // The gates run in order: location provider enabled, fine permission, then background
            // permission on API 29 and later. The first gate that fails sets the message and
            // returns Error.
            if (!TrackingPermissionHelper.isGpsEnabled(activity)) {
                lastError = MapTask.TaskMessage(
                    activity.getString(StringIds2.f1) + "\n" + activity.getString(
                        StringIds2.e1
                    ), "no location provider enabled"
                )
                return MapTask.TaskResult.Error
            }

            if (!TrackingPermissionHelper.hasFineLocationPermission(activity)) {
                lastError = MapTask.TaskMessage(
                    activity.getString(StringIds2.T3)
                            + "\n" + activity.getString(StringIds2.S3), "no location access permission"
                )
                granted = false
                return MapTask.TaskResult.Error
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    lastError = MapTask.TaskMessage(activity.getString(StringIds2.B6))
                    granted = false
                    return MapTask.TaskResult.Error
                }
            }

            // A missing current location still counts as Ok; the message is either the formatted
            // coordinates or a generic success text.
            val loc = LocationUtil.getCurrentLocation(activity)
            lastError = if (loc != null) {
                val formatter = CoordFormatFactory.createFromDefaultPrefs(activity)
                MapTask.TaskMessage(
                    formatter.formatLocation(loc)
                )
            } else MapTask.TaskMessage(
                activity.getString(CommonStrings.y0), "Success"
            )
            return MapTask.TaskResult.Ok
        }

        /**
         * On exactly API 29, fine and background are requested together; above 29 with fine
         * already granted, only background is requested; otherwise only fine. For example, API 33
         * with fine granted and background missing requests background alone.
         */
        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                ActivityCompat.requestPermissions(
                    ctx, if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        )
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                        TrackingPermissionHelper.hasFineLocationPermission(ctx)
                    ) {
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    } else {
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    }, 123
                )
            } else {
                // With permissions granted, a failure here means the provider gate failed, so the
                // location source settings are opened. A failure to start that screen is shown as
                // a toast.
                try {
                    ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (e: Exception) {
                    Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Checks for a valid cache root.
     */
    private class CacheRootCheck(ctx: Context) : AbstractMapTask(
        ctx, MapTask.TaskMessage(ctx.getString(StringIds2.o4), "Cache Root Path")
    ) {

        /**
         * The first failing condition wins: a missing directory, then one that is not writable. On
         * success the message is the absolute path.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            val appContext = activity.applicationContext
            return when {
                !cacheRootDir.exists() -> {
                    lastError = MapTask.TaskMessage(
                        appContext.getString(
                            StringIds2.M1,
                            cacheRootDir.absolutePath
                        ),
                        "Not existing: ${cacheRootDir.absolutePath}"
                    )
                    MapTask.TaskResult.Error
                }

                !FileUtils.isWritable(cacheRootDir) -> {
                    lastError = MapTask.TaskMessage(
                        appContext.getString(CommonStrings.r0),
                        "Not writable: ${cacheRootDir.absolutePath}"
                    )
                    MapTask.TaskResult.Error
                }

                else -> {
                    lastError = MapTask.TaskMessage(cacheRootDir.absolutePath)
                    MapTask.TaskResult.Ok
                }
            }
        }

        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(ctx, CacheRootSelectionActivity::class.java))
        }
    }

    /**
     * Very basic check of cache root dir block size.
     */
    private class StorageSpaceCheck(ctx: Context) : AbstractMapTask(
        ctx, MapTask.TaskMessage(ctx.getString(CommonStrings.f))
    ) {
        /**
         * -1 marks a block size that has not been measured.
         */
        private var blockSize = -1L

        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            // The block size is measured only when the path contains "ext". Otherwise the field
            // keeps its earlier value, and no message is set while it is -1.
            if (cacheRootDir.absolutePath.contains("ext")) {
                val stat = StatFs(cacheRootDir.path)
                blockSize = stat.blockSizeLong
            }

            if (blockSize != -1L) {
                lastError = MapTask.TaskMessage(
                    activity.getString(CommonStrings.e, blockSize)
                )
            }

            // 4096 or less gives Ok and anything larger gives Warn; for example, 4096 gives Ok,
            // 32768 gives Warn, and an unmeasured -1 gives Ok. runChecks counts Warn as passed.
            return if (blockSize <= 4096L) MapTask.TaskResult.Ok
            else MapTask.TaskResult.Warn
        }

        /**
         * Shows a dialog quoting the recorded block size followed by a unit string.
         */
        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            val dlg = ConfirmDialog()
            val args = Bundle()
            args.putString(
                "msg",
                ctx.getString(
                    AppStrings.D0,
                    "${blockSize} ${ctx.getString(CommonStrings.h)}"
                )
            )
            dlg.arguments = args
            DialogHelper.showDialog(ctx, dlg)
        }
    }

    /**
     * Checks if cities db is present and can be read.
     */
    private class CitiesDatabaseCheck(ctx: Context) : AbstractMapTask(
        ctx, MapTask.TaskMessage(ctx.getString(StringIds2.B3))
    ) {

        /**
         * count.toInt() picks the plural form, and count itself is passed as the format argument.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            val appContext = activity.applicationContext
            val db = CitiesDatabase.getOrCreate(activity.applicationContext)
            val count = db.getCityCount()
            lastError = MapTask.TaskMessage(
                appContext.resources.getQuantityString(
                    StringResourceIds.a,
                    count.toInt(),
                    count
                )
            )

            // A count of 0 or less is always Error. The asset probe only changes the message: it
            // is replaced when cities.db cannot be opened and otherwise keeps the count text.
            return if (count <= 0L) {
                try {
                    appContext.assets.open("cities.db").close()
                } catch (e: Exception) {
                    lastError = MapTask.TaskMessage(
                        "Asset cities.db does not exist!"
                    )
                }
                MapTask.TaskResult.Error
            } else MapTask.TaskResult.Ok
        }
    }

    /**
     * Checks if network is present and connected.
     */
    private class NetworkCheck(ctx: Context) : AbstractMapTask(
        ctx,
        MapTask.TaskMessage(ctx.getString(CommonStrings.V), "Network"),
        "Checking network connection ..."
    ) {

        /**
         * The message and the result both follow the same connectivity test made at execution
         * time.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            val ok = ConnectivityHelper.isConnected(activity)
            lastError = if (ok) {
                MapTask.TaskMessage(
                    activity.getString(CommonStrings.y0),
                    "Success"
                )
            } else {
                MapTask.TaskMessage(activity.getString(CommonStrings.Y))
            }
            return if (ok) MapTask.TaskResult.Ok else MapTask.TaskResult.Error
        }

        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    /**
     * Checks if the provider is present.
     */
    private class AdsProviderCheck(ctx: Context) : AbstractMapTask(
        ctx, MapTask.TaskMessage(ctx.getString(StringIds2.t4))
    ) {

        /**
         * Ok when an ads provider is returned. A null provider gives Error without setting a
         * message, while an exception is logged and its localized message, plain message or a
         * fallback string becomes the message.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            return try {
                ActivityRegistry.resolve(activity.baseContext).run {
                    if (getAdsProvider(activity.baseContext) != null) {
                        MapTask.TaskResult.Ok
                    } else {
                        MapTask.TaskResult.Error
                    }
                }
            } catch (e: Exception) {
                Logger.logError(e)
                val msg = e.localizedMessage ?: e.message ?: activity.getString(CommonStrings.x)
                lastError = MapTask.TaskMessage(msg)
                MapTask.TaskResult.Error
            }
        }
    }

    /**
     * Checks if battery is optimized for the app.
     */
    private class BatteryOptimizationCheck(ctx: Context) : AbstractMapTask(
        ctx,
        MapTask.TaskMessage(ctx.getString(StringIds2.P), "Checking battery optimization")
    ) {
        /**
         * Error while the system is optimizing battery for the app; no message is set in either
         * case.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            return if (BatteryOptimizationHelper.isOptimizingBattery(activity)) {
                MapTask.TaskResult.Error
            } else {
                MapTask.TaskResult.Ok
            }
        }

        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            BatteryOptimizationHelper.requestIgnoreBatteryOptimization(ctx)
        }
    }

    /**
     * Checks if the app has the proper notification permission. Only active for
     * SDK level >= 33.
     */
    private class NotificationPermissionCheck(activity: Activity) : AbstractMapTask(
        activity,
        MapTask.TaskMessage(activity.getString(StringIds2.A3))
    ) {
        /**
         * Recorded on each run so onPrepare requests the permission only when the last run found
         * it missing.
         */
        private var granted = true
        private val permission: String = Manifest.permission.POST_NOTIFICATIONS

        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            return if (ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED
            ) {
                lastError = MapTask.TaskMessage(activity.getString(CommonStrings.y0), "Success")
                granted = true
                MapTask.TaskResult.Ok
            } else {
                lastError = MapTask.TaskMessage(activity.getString(StringIds2.U3))
                granted = false
                MapTask.TaskResult.Error
            }
        }

        /**
         * Does nothing when the permission was granted at the last run.
         */
        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                ActivityCompat.requestPermissions(ctx,
                    arrayOf(permission), 123
                )
            }
        }
    }

    /**
     * Checks if background location permission is granted.
     * Only relevant on Android 10 (Q) and later.
     */
    private class BackgroundLocationCheck(activity: Activity) : AbstractMapTask(
        activity.applicationContext,
        MapTask.TaskMessage(activity.getString(StringIds2.M))
    ) {
        private var granted = true

        /**
         * The result follows the recorded grant state directly, and no message is set.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            granted = TrackingPermissionHelper.hasBackgroundLocationAccess(activity)
            return if (granted) MapTask.TaskResult.Ok else MapTask.TaskResult.Error
        }

        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            if (!granted) {
                // 47156 is the code onRequestPermissionsResult watches, so denying this request
                // leads to the app settings.
                ActivityCompat.requestPermissions(
                    ctx,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    47156
                )
            }
        }
    }

    /**
     * Checks the ntp time by trying to reach a given server.
     */
    private class NtpTimeCheck(ctx: Context) : AbstractMapTask(
        ctx,
        MapTask.TaskMessage(ctx.getString(AppStrings.F0), "System Time"),
        "Checking system date / time ..."
    ) {
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            return try {
                val ntp = NtpClient()
                val hostName = "pool.ntp.org"
                // Connection and read limits of 10000 are passed, and the first element of the
                // result is taken as server time in milliseconds. A positive delta means the
                // device is ahead; for example, a device 1500 ms ahead shows "Δ 1500ms".
                val ntpTime: Long = ntp.query(hostName, 10000, 10000)[0]
                val deviceTime = System.currentTimeMillis()
                val delta = deviceTime - ntpTime
                val msg = "${DateFormatter.formatDateTime(deviceTime)} (\u0394 ${delta}ms)"
                lastError = MapTask.TaskMessage(msg)
                MapTask.TaskResult.Ok
            } catch (e: IOException) {
                Logger.logError(e)
                MapTask.TaskResult.Error
            }
        }

        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
        }
    }

    /**
     * Checks the connection to the map server.
     */
    private class AtlowebConnectionCheck(ctx: Context) : AbstractMapTask(
        ctx,
        MapTask.TaskMessage(ctx.getString(AppStrings.h), "Atloweb connection")
    ) {
        /**
         * Builds request parameters for the "osm" layer, fetches text and parses it as JSON. Only
         * a result accepted by isResultOk gives Ok; the return inside let leaves runTask directly.
         */
        override fun runTask(activity: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
            try {
                val params = ElevationApi.buildLayerParams(
                    activity.applicationContext,
                    "osm"
                )
                val json = ElevationApi.fetchText(activity, params)
                json?.let {
                    val jsonObj = JSONObject(it)
                    return if (ElevationApi.isResultOk(jsonObj)) MapTask.TaskResult.Ok else MapTask.TaskResult.Error
                }
            } catch (e: Exception) {
                Logger.logError(e)
            }

            // Reached when the fetch returned null or an exception was logged; both cases give
            // Error without a message.
            return MapTask.TaskResult.Error
        }

        override fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {
            ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }
}

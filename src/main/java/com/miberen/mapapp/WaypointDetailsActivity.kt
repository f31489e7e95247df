/*
 * Shows one waypoint, loaded from WaypointDatabase by the "wp.id" intent extra. It fills a header,
 * coordinates, altitude, a map preview and pinned and favourite switches. A shared content frame
 * holds exactly one of a photo, an animated map or a progress overlay. onCreate loads the waypoint
 * and wires the views. Menu items, confirm and choice dialogs, photo-picker results and database
 * change callbacks then route back through the waypoint field, wpMan and altitudeFetched. The
 * database listener is registered in onCreate and removed in onDestroy, and every handler relies
 * on wpMan having been set in onCreate first.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ActionTracker
import app.geo.FileUtils
import app.geo.DialogHelper
import app.geo.openInMaps
import app.geo.openNavigation
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.UnitConverter
import app.geo.PhotoHelper
import org.json.JSONObject
import java.io.File
import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import app.dialog2.ExportDialogFragment
import app.dialog2.EditWaypointDialog
import app.dialog2.LocationFragment
import com.miberen.mapapp.UpgradeDialogFragment as SubscriptionInfoFragment
import app.routes.WaypointDatabase
import sensors.Waypoint

class WaypointDetailsActivity
    : AppCompatActivity(),
    AnimatedMapViewFragment.MapViewListener,
    RouteChangeListener,
    ChoiceDialogFragment.ItemSelectListener,
    ConfirmDialog.ConfirmListener,
    PhotoFragment.PhotoListener,
    TileMapPreviewFragment.MapPreviewListener {

    companion object {
        /**
         * One id shared by onCreateOptionsMenu, onOptionsItemSelected and onPrepareOptionsMenu, so
         * the elevation item is found in all three.
         */
        private const val ELEVATION_MENU_ID = 8
    }

    // Set only after a successful elevation response; onPrepareOptionsMenu then disables the
    // fetch-elevation item for the rest of this activity instance.
    private var altitudeFetched = false

    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var mainView: View
    private lateinit var viewFlipper: ViewFlipper

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView

    private lateinit var ivBg: ImageView

    private lateinit var wpMan: WaypointDatabase
    private lateinit var mapIcons: MapIconProvider
    // Null when the extra was missing or the id had no row; replaced by onItemsChanged when the
    // database reports an edit to this waypoint.
    private var waypoint: Waypoint? = null

    // Chooses ViewPhotoActivity over PhotoHelper.viewImage in onPhotoClicked.
    private val useInternalViewer: Boolean = true

    private fun fetchElevation(wp: Waypoint) {
        // Success hands the raw JSON to onElevationFetched; failure only shows the message,
        // leaving the flipper and altitudeFetched as they were.
        ElevationApi.requestAtGeoPoint(this, wp, { json ->
            onElevationFetched(wp, json)
        }, object : ErrorCallback {
            override fun onError(errorCode: ErrorCallback.ErrorCode, message: String?) {
                Toast.makeText(this@WaypointDetailsActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun onElevationFetched(wp: Waypoint, json: JSONObject) {
        try {
            // A missing "result" key, a non-array value or an empty array throws here and is
            // logged by the catch below, so nothing is saved and the menu item stays enabled.
            val jsonObject = json.getJSONArray("result").getJSONObject(0)
            if (jsonObject != null && jsonObject.has("height")) {
                val height = jsonObject.getDouble("height")
                // The in-memory waypoint, the database row and the text view are all updated, so a
                // later onItemsChanged reload shows the same height.
                wp.altitude = height.toFloat()
                val values = ContentValues()
                values.put("alt", height)
                // Stored alongside "alt" so the waypoint's altitude is treated as known after the
                // next reload.
                values.put("hasAlt", 1)
                wpMan.update(wp.id, values)
                tvAlt.text = UnitConverter.formatMeters(wp.altitude.toDouble(), null).formatWithValue(this)
                // Child 1 holds the fetch button that onCreate shows when the waypoint had no
                // altitude; switching to child 0 reveals tvAlt. If the altitude was already
                // visible, such as after a refetch from the menu, a toast confirms instead.
                if (viewFlipper.displayedChild != 0) {
                    viewFlipper.displayedChild = 0
                } else {
                    Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show()
                }
                altitudeFetched = true
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun findContentFragment(fm: FragmentManager): Fragment? {
        // Looks up the three content-frame tags in order and returns the first hit; callers remove
        // only that one fragment, which relies on the frame holding one fragment at a time.
        return fm.findFragmentByTag("frag_map")
            ?: fm.findFragmentByTag("frag_photo")
            ?: fm.findFragmentByTag("frag_progress")
    }

    private fun getFirstPhotoFile(wpPhotoInfos: List<WaypointDatabase.PhotoInfo>): File? {
        if (wpPhotoInfos.isNotEmpty()) {
            val photoInfo = wpPhotoInfos.first()
            val file = File(photoInfo.path)
            // A missing or zero-length file counts as no photo, so onCreate falls back to the map.
            if (file.exists() && file.length() > 0) {
                return file
            }
        }
        return null
    }

    private fun loadWaypoint(id: Long): Waypoint? {
        // -1 is the default that onCreate passes when the intent has no "wp.id" extra.
        return if (id != -1L) wpMan.getWaypoint(id) else null
    }

    private fun onDeleteConfirmed() {
        // Reached from ConfirmDialog action 7, the remove-photo item. The photos are deleted and
        // the frame switches back to the map; the waypoint itself is kept.
        waypoint?.let {
            wpMan.deletePhotos(it.id)
            showMapFragment()
        }
    }

    private fun handlePhotoResult(data: Intent?) {
        // The overlay replaces the current content fragment while the picked image is resolved;
        // the callback removes it first, before any branch.
        showProgressFragment()

        Logger.log("WayPointDetailsActivity: onActivityResult data: $data")

        PhotoHelper.resolvePickedImage(this, data, object: PhotoHelper.ResultCallback {
            override fun onResult(result: Pair<Uri, File>?, msg: String?) {
                Logger.log("WayPointDetailsActivity: onFinish result: $result")
                removeProgressFragment()

                // A null result shows the callback's message, or a fixed text when there is none;
                // nothing is stored.
                if (result == null) {
                    Toast.makeText(this@WaypointDetailsActivity, msg ?: "The photo uri is null !", Toast.LENGTH_SHORT).show()
                    return
                }

                // Only a non-null result with no message counts as success. A result that comes
                // with a message is shown as a toast and not saved.
                if (msg == null) {
                    showPhotoFragment(result.first)
                    waypoint?.let {
                        // The photo fragment is shown before the file is stored. This file is what
                        // getFirstPhotoFile finds on a later onCreate.
                        wpMan.setPhotoFile(it.id, result.second)
                    }
                } else {
                    Toast.makeText(this@WaypointDetailsActivity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }, true)
    }

    // Registered in a property initializer so registration happens before the activity reaches
    // STARTED, which the Activity Result API requires.
    private val pickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                // Cancelled or failed picks fall through the when and are ignored.
                RESULT_OK -> handlePhotoResult(result.data)
            }
        }

    private fun removeProgressFragment() {
        val fm = supportFragmentManager
        fm.findFragmentByTag("frag_progress")?.let {
            fm.beginTransaction().remove(it).commit()
        }
    }

    private fun showProgressFragment() {
        val f = ProgressDialogFragment()
        val progressFragArgs = Bundle()
        // Passed as an argument so the progress fragment can draw its scrim over the content
        // frame.
        progressFragArgs.putInt("bg_scrim", Color.parseColor("#99000000"))
        f.arguments = progressFragArgs
        val fm: FragmentManager = supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
            .setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out
            )

        // Whichever content fragment is present is removed in the same transaction as the add, so
        // the frame never holds two.
        val currentFragment = findContentFragment(fm)
        currentFragment?.let { ft.remove(it) }

        ft.add(R.id.content_frame, f, "frag_progress").commit()
    }

    private fun showMapFragment() {
        val mapFragment = AnimatedMapViewFragment()

        val args = Bundle()
        // Start and end zoom handed to AnimatedMapViewFragment; the meaning of the pair is defined
        // there.
        args.putDouble("zoomStart", 16.01)
        args.putDouble("zoomEnd", 16.45)
        args.putBoolean("fav_bt_show", true)
        args.putInt(
            "fav_bt_res_id",
            if (resources.getBoolean(R.bool.dark_mode)) R.drawable.fav_bt_dark else R.drawable.fav_bt_light
        )

        // Without a loaded waypoint the map gets no start point.
        waypoint?.let {
            args.putParcelable("startWp", it)
        }

        mapFragment.arguments = args
        // A click on the map opens the same full waypoint view as menu item 1 and
        // onSingleTapConfirmed.
        mapFragment.setClickListener {
            openWaypointView()
        }

        val fm: FragmentManager = supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()

        val currentFragment = findContentFragment(fm)
        currentFragment?.let { ft.remove(it) }

        ft.add(R.id.content_frame, mapFragment, "frag_map").commit()
    }

    private fun showPhotoFragment(photoUri: Uri): PhotoFragment {
        val fm = supportFragmentManager
        val existingFragment = fm.findFragmentByTag("frag_photo")
        // An existing photo fragment only gets its uri swapped, which avoids a second add under
        // the same tag.
        if (existingFragment is PhotoFragment) {
            existingFragment.setPhotoUri(photoUri)
            return existingFragment
        }

        val photoFragment = PhotoFragment()
        val fragmentArgs = Bundle()
        fragmentArgs.putString("photo_uri", photoUri.toString())
        photoFragment.arguments = fragmentArgs

        val ft = fm.beginTransaction()
            .setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out
            )

        val currentFragment = findContentFragment(fm)
        currentFragment?.let { ft.remove(it) }

        ft.add(R.id.content_frame, photoFragment, "frag_photo").commit()
        return photoFragment
    }

    private fun openWaypointView() {
        waypoint?.let {
            val viewIntent = Intent(this@WaypointDetailsActivity, ActivityRegistry.get(this).getViewActivity())
            viewIntent.action = Intent.ACTION_VIEW
            viewIntent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            // The view activity receives a one-element id array containing just this waypoint.
            viewIntent.putExtra("wps_ids", longArrayOf(it.id))
            startActivity(viewIntent)
        }
    }

    private fun pickPhoto() {
        // 125 is the request code that onRequestPermissionsResult checks, so granting the
        // permission retries pickPhoto.
        PhotoHelper.launchImagePicker(this, 125, pickerLauncher)
    }

    private fun onPinnedChanged(wp: Waypoint, buttonView: CompoundButton, isChecked: Boolean) {
        // The in-memory flag changes at once; the registry is updated only after the IO write has
        // completed, back on the main thread.
        wp.isPinned = isChecked
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                wpMan.updatePinState(wp)
            }
            WaypointRegistry.update(wp)
        }
    }

    private fun showPinnedSnackbar(switchPinned: SwitchCompat, it: View) {
        Snackbar.make(switchPinned, R.string.pinned_info, Snackbar.LENGTH_LONG).show()
    }

    // When switching on at 10 or more, only the subscription dialog is shown. The waypoint's
    // favourite flag and the database are left untouched.
    private fun onFavouriteToggled(wp: Waypoint, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked && wpMan.getPinnedCount() >= 10) {
            val frag = SubscriptionInfoFragment()
            val favFragArgs = Bundle()
            favFragArgs.putString(
                "subtitle",
                getString(R.string.max_favourites_reached, 10)
            )
            frag.arguments = favFragArgs
            DialogHelper.showDialog(supportFragmentManager, frag)
        } else {
            // Runs before the flag changes, and only on the branch that accepts the toggle.
            wpMan.clearPending()

            wp.isFavourite = isChecked
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    // Unlike onPinnedChanged, no registry update follows the write.
                    wpMan.updateFavourite(wp)
                }
            }
        }
    }

    private fun showFavouriteSnackbar(switchPinned: SwitchCompat, it: View) {
        Snackbar.make(switchPinned, R.string.favourite_info, Snackbar.LENGTH_LONG).show()
    }

    private fun openDescriptionEditor(wpId: Long, view: View) {
        val f = EditWaypointDialog()
        val editWpFragArgs = Bundle()
        editWpFragArgs.putLong("wpId", wpId)
        // The name and description views share one listener; only a tap on the description asks
        // the editor to focus that field.
        if (view == tvDesc) {
            editWpFragArgs.putBoolean("desc_focused", true)
        }
        f.arguments = editWpFragArgs
        DialogHelper.show(this, f)
    }

    private fun openLocationFragment(wp: Waypoint, view: View) {
        val locFrag = LocationFragment()

        val args = Bundle()
        val gpoint = wp.geoPoint()
        args.putParcelable("gpoint", gpoint)
        locFrag.arguments = args
        DialogHelper.show(this, locFrag)
    }

    private fun onFetchElevationClicked(wp: Waypoint, v: View) {
        fetchElevation(wp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waypoint_details)

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar)

        // Missing extra gives -1, which loadWaypoint turns into null, leaving only the bare layout
        // and toolbar set up.
        val wpId = intent.getLongExtra("wp.id", -1)

        val listener = View.OnClickListener { view -> openDescriptionEditor(wpId, view) }

        mainView = findViewById(R.id.main_view)

        ivBg = findViewById(R.id.iv_bg)

        tvName = findViewById(R.id.tv_name)
        tvName.setOnClickListener(listener)

        tvDesc = findViewById(R.id.tv_desc)
        tvDesc.setOnClickListener(listener)

        val locationText = findViewById<TextView>(R.id.tv_location)
        tvAlt = findViewById(R.id.tv_alt)

        viewFlipper = findViewById(R.id.view_flipper)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mapIcons = MapIconProvider(this)

        wpMan = WaypointDatabase.get(this)
        // Registers this activity for onItemsChanged and onItemsDeleted callbacks; onDestroy
        // removes it again.
        wpMan.addListener(this)

        val wp = loadWaypoint(wpId)
        waypoint = wp
        if (wp != null) {
            updateHeader(wp)

            val fmt = CoordFormatFactory.createFromDefaultPrefs(applicationContext)
            locationText.text = fmt.formatCoordinatesWithType(
                this, wp.lat,
                wp.lon, null
            )
            locationText.setOnClickListener { view -> openLocationFragment(wp, view) }

            // On recreation the fragment manager restores the content fragment itself, so one is
            // added only on first creation.
            if (savedInstanceState == null) {
                var photoShown = false
                val photoFile = getFirstPhotoFile(wpMan.getPhotos(wp.id))
                if (photoFile != null) {
                    // getShareUri may throw, for example for a file it cannot expose; the
                    // exception is logged and the map is shown instead.
                    try {
                        showPhotoFragment(PhotoHelper.getShareUri(this, photoFile))
                        photoShown = true
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }

                if (!photoShown) {
                    showMapFragment()
                }
            }

            if (wp.hasAltitude()) {
                tvAlt.text = UnitConverter.formatMeters(wp.altitude.toDouble(), null)
                    .formatWithValue(this)
            } else {
                // No stored altitude: the flipper shows the fetch button, whose handler calls
                // fetchElevation.
                viewFlipper.displayedChild = 1
                findViewById<Button>(R.id.bt_fetch_alt).setOnClickListener { view -> onFetchElevationClicked(wp, view) }
            }

            val previewFragment =
                supportFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment
            val config: TileMapPreviewFragment.MapPreviewConfig? = previewFragment.createConfig(
                this,
                wp.lat,
                wp.lon,
                12
            )
            // A null config skips map setup and the listener, but the waypoint is still set on the
            // preview.
            if (config != null) {
                config.scaleBar = true
                config.mapCenter = true

                previewFragment.initMap(this, config)
                previewFragment.setListener(this)
            }

            previewFragment.setWaypoint(wp)

            val switchPinned = findViewById<SwitchCompat>(R.id.switch_pinned)
            // The checked state is set before the listener is attached, so restoring it does not
            // trigger a database write.
            switchPinned.isChecked = wp.isPinned

            switchPinned.setOnCheckedChangeListener { buttonView, isChecked -> onPinnedChanged(wp, buttonView, isChecked) }
            findViewById<View>(R.id.info_pinned).setOnClickListener { showPinnedSnackbar(switchPinned, it) }

            val switchFavourite = findViewById<SwitchCompat>(R.id.switch_favourite)
            switchFavourite.isChecked = wp.isFavourite

            switchFavourite.setOnCheckedChangeListener { buttonView, isChecked ->
                onFavouriteToggled(wp, buttonView, isChecked)
            }
            findViewById<View>(R.id.info_favourite).setOnClickListener { showFavouriteSnackbar(switchPinned, it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids link this menu to onOptionsItemSelected and onPrepareOptionsMenu; 7 and 9 are
        // also reused as ConfirmDialog action codes read in onConfirmed.
        menu.add(0, 1, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, getString(R.string.photo) + "…").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 7, 0, R.string.remove_photo)
        menu.add(0, ELEVATION_MENU_ID, 0, R.string.fetch_elevation)

        // Export (5) and share-photo (6) sit in a share submenu; findItem in onPrepareOptionsMenu
        // still reaches 6 there.
        menu.addSubMenu(R.string.share).apply {
            add(0, 5, 0, R.string.export)
            add(0, 6, 0, R.string.share_photo)
        }

        menu.add(0, 15, 0, R.string.open_in_maps)
        menu.add(0, 14, 0, R.string.navigate)

        menu.add(0, 9, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            //Navigate back
            android.R.id.home -> {
                finish()
                true
            }

            11 -> {
                // The thumbnail directory is cleared on the IO dispatcher, and the toast appears
                // only after the clear returns.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        FileUtils.clear(PhotoHelper.getThumbsDir(this@WaypointDetailsActivity))
                    }

                    Toast.makeText(this@WaypointDetailsActivity, R.string.done, Toast.LENGTH_SHORT).show()
                }
                true
            }
            //photo scale type selection
            12 -> {
                // The chosen index comes back through onActionSelected, which maps it to a scale
                // type.
                val f = ChoiceDialogFragment()
                val choiceFragArgs = Bundle()
                choiceFragArgs.putStringArray("slct.arr", PhotoHelper.scaleTypeNames())
                f.arguments = choiceFragArgs
                DialogHelper.show(this, f)
                true
            }
            //Open the waypoint view
            1 -> {
                openWaypointView()
                true
            }
            //Set a new picture
            2 -> {
                pickPhoto()
                true
            }
            //export waypoint
            5 -> {
                waypoint?.let {
                    val exportDialog = ExportDialogFragment()
                    val args = Bundle()
                    // Type 0 with one id asks the export dialog for just this waypoint.
                    args.putInt("dbItemType", 0)
                    args.putLongArray("dbItemIDs", longArrayOf(it.id))
                    exportDialog.arguments = args
                    DialogHelper.show(this, exportDialog)
                }
                true
            }

            //sharing
            6 -> {
                // Sharing uses the uri held by the current photo fragment; without one, or with a
                // null uri, nothing happens.
                val frag =
                    supportFragmentManager.findFragmentByTag("frag_photo") as PhotoFragment?
                if (frag != null) {
                    val uri = frag.getPhotoUri()
                    if (uri != null) {
                        PhotoHelper.shareImage(this, uri)
                    }
                }
                true
            }

            //remove picture
            7 -> {
                val confirmDialog = ConfirmDialog()
                val argsConfirm = Bundle()
                argsConfirm.putString("title", getString(R.string.remove_photo))
                argsConfirm.putString("msg", getString(R.string.are_you_sure))
                argsConfirm.putString("bt.pos.txt", getString(R.string.delete))
                // The action code returns in onConfirmed and selects onDeleteConfirmed.
                argsConfirm.putInt("action", 7)
                confirmDialog.arguments = argsConfirm
                DialogHelper.showDialog(supportFragmentManager, confirmDialog)
                true
            }

            ELEVATION_MENU_ID -> {
                waypoint?.let {
                    fetchElevation(it)
                }
                true
            }

            9 -> {
                val confirmDialog = ConfirmDialog()
                val argsConfirm = Bundle()
                argsConfirm.putString("title", getString(R.string.delete))
                argsConfirm.putString("msg", getString(R.string.are_you_sure))
                argsConfirm.putString("bt.pos.txt", getString(R.string.delete))
                // Action 9 makes onConfirmed delete the whole waypoint and close the activity.
                argsConfirm.putInt("action", 9)
                confirmDialog.arguments = argsConfirm
                DialogHelper.show(this, confirmDialog)
                true
            }

            14 -> {
                waypoint?.let {
                    it.openNavigation(this)
                }
                true
            }

            15 -> {
                waypoint?.let {
                    it.openInMaps(this)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val photoFrag =
            supportFragmentManager.findFragmentByTag("frag_photo") != null
        // Both photo items are enabled only while a photo fragment is in the frame.
        menu.findItem(7)?.isEnabled = photoFrag //Remove waypoint picture
        menu.findItem(6)?.isEnabled = photoFrag //Share the picture

        menu.findItem(ELEVATION_MENU_ID)?.isEnabled = !altitudeFetched //Fetch elevation

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked, and only request code 125 is acted on.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                125 -> {
                    pickPhoto()
                }
            }
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        openWaypointView()
        return true
    }

    override fun onItemsChanged(type: TrackChangeListener.ChangeType, ids: LongArray) {
        // Only a single-id waypoint change matching the shown waypoint triggers a reload; batch
        // changes are ignored.
        if (type == TrackChangeListener.ChangeType.WAYPOINT && ids.size == 1) {
            val wp = waypoint ?: return
            if (ids.first() == wp.id) {
                // The reload can return null; updateHeader then returns without touching the
                // views.
                waypoint = wpMan.getWaypoint(ids.first())
                updateHeader(waypoint)
            }
        }
    }

    override fun onItemsDeleted(type: TrackChangeListener.ChangeType, ids: LongArray) {}

    override fun onActionSelected(actionCode: Int, selected: Int, returnData: Intent?) {
        val frag =
            supportFragmentManager.findFragmentByTag("frag_photo") as PhotoFragment?
        frag?.setScaleType(PhotoHelper.scaleTypeFor(selected))
    }

    override fun onDismiss(actionCode: Int) {}
    override fun onCanceled(actionCode: Int) {}
    override fun onNeutralAction(actionCode: Int, returnData: Intent?) {}

    override fun onConfirmed(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            7 -> {
                onDeleteConfirmed()
            }

            9 -> {
                // ActionTracker receives the waypoint name before the delete.
                val wp = waypoint ?: return

                ActionTracker.track(wp.name, 16, true)
                // The delete is launched on IO and not awaited; AppSettings.setFlag and finish()
                // run straight after the launch.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        wpMan.deleteWaypoint(wp.id)
                    }
                }

                AppSettings.setFlag(true)
                finish()
            }
        }
    }

    override fun onPhotoMenuAction() {
        pickPhoto()
    }

    override fun onPhotoClicked(
        imgView: ImageView,
        contentUri: Uri?,
        thumbnailFile: File?
    ) {
        if (useInternalViewer) {
            val intent = Intent(this, ViewPhotoActivity::class.java)
            // The thumbnail path is passed only when the file exists.
            thumbnailFile?.let {
                if (it.exists()) {
                    intent.putExtra("thumb_fpath", it.absolutePath)
                }
            }
            // The title falls back to the generic photo string when no waypoint is loaded.
            intent.putExtra("title", waypoint?.name ?: getString(R.string.photo))
            intent.putExtra("photo_uri", contentUri.toString())
            startActivity(intent)
        } else {
            contentUri?.let {
                PhotoHelper.viewImage(this@WaypointDetailsActivity, it)
            }
        }
    }

    private fun updateHeader(wp: Waypoint?) {
        wp ?: return

        // A null icon clears the background image instead of leaving an earlier icon in place.
        mapIcons.getIcon(wp.iconId)?.let {
            ivBg.setImageResource(it.resId)
        } ?: ivBg.setImageBitmap(null)

        collapsingToolbarLayout.title = wp.name
        tvName.text = wp.name

        // A null, empty or whitespace-only description shows the placeholder text.
        tvDesc.text = if (wp.description.isNullOrBlank()) {
            getString(R.string.no_description)
        } else {
            wp.description
        }
    }
}

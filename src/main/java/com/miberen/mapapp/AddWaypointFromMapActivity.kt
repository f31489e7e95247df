/*
 * Lets the user save a waypoint passed in through the launch intent, after editing its name,
 * description, icon, folder and an optional photo. onCreate puts the waypoint into a view model
 * only on first creation, so edits and a picked photo survive recreation, and then fills the views
 * from that view model. Icon choices arrive through the dialog callbacks, photos through the
 * activity result launcher and PhotoHelper, and folder picks through the spinner, and each writes
 * into the view model's waypoint. The menu item, the save button, the keyboard done action and the
 * positive answer in the confirm dialog all call saveWaypoint, which stores the waypoint, attaches
 * any picked photo file and finishes.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.miberen.mapapp.ui.BaseRouteAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import app.routes.FavoritesRepository
import app.geo.DialogHelper
import app.geo.PhotoHelper
import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import app.dialog2.IconPickerDialog
import theme.CommonStrings
import java.io.File

/**
 * Activity for adding a new WP using photo, coordinates and link to a folder.
 */
class AddWaypointFromMapActivity : BaseActivity(), TextView.OnEditorActionListener,
    ChoiceDialogFragment.ItemSelectListener, ConfirmDialog.ConfirmListener {

    private lateinit var btIcon: ImageButton

    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    private lateinit var tvCoords: TextView
    private lateinit var etName: TextInputEditText
    private lateinit var etDesc: TextInputEditText
    private lateinit var folderParent: View
    private lateinit var folderSpinner: Spinner
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btSave: FloatingActionButton

    private lateinit var mapIcons: MapIconProvider
    private lateinit var wpMan: FavoritesRepository

    /**
     * The waypoint is read from here rather than from the intent, because the view model outlives
     * configuration changes and keeps the user's edits.
     */
    private val viewModel: WaypointEditViewModel by viewModels()

    /**
     * Registered as a field initializer so that the launcher exists before the activity starts, as
     * the result API requires; results go to onPhotoPicked.
     */
    private val pickPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> onPhotoPicked(r) }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on first creation, because after recreation the view model already holds the
        // edited waypoint and seeding again would overwrite it. A missing extra throws.
        if (savedInstanceState == null) {
            viewModel.setSourcePoi(intent.getParcelableExtra(INTENT_EXTRA_KEY_WP) ?: error(""))
        }

        wpMan = FavoritesRepository.getInstance(this)

        setContentView(R.layout.wp_add_from_map_dialog)

        findViewById<View>(R.id.map_appbar).visibility = View.GONE
        mapIcons = MapIconProvider(this)
        btIcon = findViewById(R.id.wp_select_icon)
        btIcon.setOnClickListener { v -> onIconClick(v) }

        btPhoto = findViewById(R.id.wp_select_photo)
        // When this resource flag is false, the layout's icon on the photo button is replaced with
        // the camera icon.
        if (!resources.getBoolean(R.bool.keep_photo_button_icon)) {
            btPhoto.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_baseline_photo_camera_24
                )
            )
        }
        btPhoto.setOnClickListener { v -> onPhotoButtonClick(v) }
        btPhoto.visibility = View.VISIBLE
        tvCoords = findViewById(R.id.wp_coords)
        ivPhotoThumb = findViewById(R.id.wp_photo_preview)
        ivPhotoThumb.setOnClickListener { v -> onThumbnailClick(v) }
        viewSwitcherPhoto = findViewById(R.id.wp_photo_switcher)
        etName = findViewById(R.id.wp_name)
        etDesc = findViewById(R.id.wp_desc)
        etDesc.setOnEditorActionListener(this)

        // If there is no waypoint, the coordinates, texts and icon keep their layout defaults.
        val wp = viewModel.wp
        if (wp != null) {
            tvCoords.text = CoordFormatFactory.createFromDefaultPrefs(this).format(wp)
            etName.setText(wp.name)
            etDesc.setText(wp.desc)

            // An icon id with no marker provider leaves the button image unchanged.
            val mmp = mapIcons.getMapMarkerProvider(wp.iconId)
            if (mmp != null) {
                btIcon.setImageResource(mmp.iconResId)
            }
        }


        folderParent = findViewById(R.id.wp_folder_holder)

        folderSpinner = findViewById(R.id.folder_list)
        // With no folders, the spinner gets no adapter and its holder keeps the visibility set in
        // the layout.
        val chartFolders = wpMan.getFolders()
        if (chartFolders.isNotEmpty()) {
            folderSpinner.adapter = BaseRouteAdapter(
                this,
                chartFolders,
                android.R.layout.simple_spinner_dropdown_item
            )
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Stores the adapter's row id rather than the position, so the adapter's item
                    // ids must be folder ids.
                    viewModel.wp?.setFolderId(id)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            folderParent.visibility = View.VISIBLE
        }

        btSave = findViewById(R.id.wp_btn_save)
        btSave.visibility = View.VISIBLE
        btSave.setOnClickListener { v -> onSaveClick(v) }
    }

    /**
     * Clears the view model before leaving; every exit path in this activity goes through finish.
     */
    override fun finish() {
        viewModel.clear()
        super.finish()
    }

    /**
     * Back never leaves directly; it shows the same save or discard question as the home action.
     */
    public override fun onBackPressed() {
        onHomePressed()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Menu.FIRST is the id that onOptionsItemSelected matches to save.
        val mi = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.save)
        mi.setIcon(R.drawable.ic_save)
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    /**
     * Only the done action from the description field saves; other actions return false so the
     * default handling still runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                saveWaypoint()
                return true
            }
        }
        return false
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            Menu.FIRST -> {
                saveWaypoint()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, and a denial does nothing. A grant for the
        // camera request code retries the picker launch that asked for the permission.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PERM_REQ_CAMERA -> {
                    launchPhotoPicker()
                }
            }
        }
    }

    private fun onIconClick(anchor: View) {
        val iid = IconPickerDialog()
        // The "action" argument carries REQ_SET_WP_ICON, so the picked icon reaches the icon
        // branch of onDialogResult.
        iid.arguments = bundleOf("action" to REQ_SET_WP_ICON)
        DialogHelper.showDialog(this, iid)
    }

    private fun onPhotoButtonClick(photoButton: View) {
        launchPhotoPicker()
    }

    private fun onThumbnailClick(v: View) {
        launchPhotoPicker()
    }

    private fun onPhotoPicked(r: ActivityResult) {
        // A cancelled pick is ignored, and any earlier photo stays in the view model.
        if (r.resultCode == RESULT_OK) {
            handlePickedPhoto(this, r.data)
        }
    }

    private fun onSaveClick(saveButton: View) {
        saveWaypoint()
    }

    /** The icon picker reports the chosen icon here; it is handled as a dialog result. */
    override fun onActionSelected(action: Int, which: Int, data: Intent?) = onDialogResult(action, which, data)

    /**
     * For the icon request, result is used directly as the new icon id. The button image changes
     * only if a marker provider exists for that id.
     */
    override fun onDialogResult(actionCode: Int, result: Int, data: Intent?) {
        when (actionCode) {
            REQ_SET_WP_ICON -> {
                val wp = viewModel.wp
                if (wp != null) {
                    wp.iconId = result
                    val mm = mapIcons.getMapMarkerProvider(wp.iconId)
                    if (mm != null) {
                        btIcon.setImageResource(mm.iconResId)
                    }
                }
            }
        }
    }

    /**
     * Name and description are trimmed before they are stored. The id returned by addWaypoint
     * links the photo and the registry entry to the new record. With no waypoint nothing is
     * stored, but the activity still finishes.
     */
    private fun saveWaypoint() {
        val wp = viewModel.wp
        if (wp != null) {
            wp.name = etName.text.toString().trim()
            wp.desc = etDesc.text.toString().trim()

            val newId = wpMan.addWaypoint(wp)

            val photoFile = viewModel.photoFile
            if (photoFile != null) {
                wpMan.attachPhoto(newId, photoFile)
            }
            WaypointRegistry.setLastUnpinTime(newId)
            Toast.makeText(this, getString(R.string.wp_saved, wp.name), Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    /**
     * The callback gets either a uri and file pair or an error message, and does nothing when both
     * are null. On success both values go into the view model, so saveWaypoint can attach the file
     * later.
     */
    private fun handlePickedPhoto(ctx: Context, data: Intent?) {
        PhotoHelper.resolvePickedImage(
            ctx,
            data,
            object : PhotoHelper.ResultCallback {
                override fun onResult(res: Pair<Uri, File>?, error: String?) {
                    if (res != null) {
                        viewModel.photoUri = res.first
                        viewModel.photoFile = res.second

                        // The full photo is shown through the fragment, while the thumbnail is
                        // loaded separately from the file.
                        showPhoto(res.first)
                        loadThumbnail(ctx, res.second)
                        viewModel.setIsPhotoUpdated(true)
                    } else if (error != null) {
                        Toast.makeText(
                            ctx, error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }, true
        )
    }

    private fun showPhoto(photoUri: Uri) {
        showPhotoFragment(photoUri)
        viewModel.setIsPhotoUpdated(true)
        viewModel.photoUri = photoUri
    }

    /**
     * Once a bitmap arrives, the switcher flips to its second child to show the thumbnail; a null
     * bitmap leaves the switcher as it was.
     */
    private fun loadThumbnail(ctx: Context, photoFile: File) {
        val thumbPrefix = "thumb_wp_"
        val maxTxSize = ThumbnailSizeProvider.getThumbnailSize(ctx)
        PhotoHelper.loadThumbnailAsync(
            ctx,
            photoFile,
            thumbPrefix,
            maxTxSize
        ) { bitmap ->
            if (bitmap != null) {
                ivPhotoThumb.setImageBitmap(bitmap)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    private fun launchPhotoPicker() {
        // Passes the camera request code so that a permission request made here comes back to
        // onRequestPermissionsResult.
        PhotoHelper.launchCameraOrPicker(this, PERM_REQ_CAMERA, pickPhotoLauncher)
    }

    /**
     * Reuses the fragment tagged "vpFrag" when it exists, for example on a second pick, so photos
     * do not stack. Otherwise it adds a new fragment with the uri as a string and rounded corners
     * on.
     */
    private fun showPhotoFragment(photoUri: Uri) {
        val fm = supportFragmentManager
        var vpFrag = fm.findFragmentByTag("vpFrag") as PhotoViewFragment?
        if (vpFrag != null) {
            vpFrag.showPhoto(photoUri)
        } else {
            val ft = fm.beginTransaction()
            vpFrag = PhotoViewFragment()
            vpFrag.arguments = bundleOf("photo_uri" to photoUri.toString(), ROUNDED_CORNERS to true)
            ft.add(R.id.photo_container, vpFrag, "vpFrag")
            ft.commit()
        }
    }

    /**
     * Asks whether the waypoint should be saved before leaving.
     */
    override fun onHomePressed() {
        // Positive saves, negative discards by finishing, and cancelling or closing keeps the user
        // on the form.
        val cfd = ConfirmDialog()
        cfd.arguments = bundleOf(
            "title" to getString(R.string.unsaved_changes),
            "msg" to getString(CommonStrings.save_changes_question),
            "bt.pos.txt" to getString(R.string.save),
            "bt.neg.txt" to getString(R.string.discard)
        )
        DialogHelper.showDialog(this, cfd)
    }

    /**
     * Cancelling or closing the confirm dialog leaves the activity open with the edits intact.
     */
    override fun onDialogCancelled(actionCode: Int) {
    }

    override fun onDialogClosed(actionCode: Int) {
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        saveWaypoint()
    }

    override fun onDialogNegative(actionCode: Int, returnData: Intent?) {
        finish()
    }


    companion object {
        /**
         * Argument key read by PhotoViewFragment; it is public so the key can be shared.
         */
        const val ROUNDED_CORNERS = "rounded_corners"
        /**
         * These request codes only need to differ from each other within this activity.
         */
        private const val PERM_REQ_CAMERA = 234
        private const val REQ_SET_WP_ICON = 453

        /**
         * The caller must put the parcelable waypoint under this key, or onCreate throws on first
         * creation.
         */
        const val INTENT_EXTRA_KEY_WP = "wp"
    }
}

/*
 * Edits an existing waypoint or creates a new one: its name, description, icon, optional photo and
 * optional folder. onCreate picks the waypoint from the arguments, either a parcel or a database
 * id, and sets isNew. onCreateDialog builds the form, and a ViewFlipper switches between the form
 * (child 0) and an icon grid (child 1). The text watcher, icon grid, folder listener and photo
 * picker each re-enable the save button through updateSaveButton. An existing waypoint's save
 * button starts disabled once the dialog is shown. Saving writes through WaypointDatabase,
 * attaches any picked photo, and adds a new waypoint to the map overlay when the host is
 * BaseMapActivity2.
 */
package app.dialog2

import app.geo.BusyIndicator
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.ViewAnimator2

import app.routes.WaypointDatabase

import layers.WaypointOverlay

import sensors.Waypoint
import sensors.WaypointItem

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.IdResources
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.MapEventHandler
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.ThumbnailSizeProvider
import com.miberen.mapapp.ui.BaseRouteAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File

import theme.AnimRes

// Spanish: Diálogo para editar o crear un waypoint.

/**
 * Waypoint edit Dialog.
 */
class EditWaypointDialog : DialogFragment(),
    TextWatcher,
    TextView.OnEditorActionListener {

    /**
     * Created in onCreateDialog and reused by selectIcon to look up the icon drawn on btIcon.
     */
    private lateinit var mapIcons: MapIconProvider

    private lateinit var wpMan: WaypointDatabase
    /**
     * When this stays null, onCreateDialog returns a message-only dialog, and none of the view
     * fields below are bound.
     */
    private var waypoint: Waypoint? = null

    private lateinit var viewFlipper: ViewFlipper
    private lateinit var btIcon: ImageButton
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var folderGroup: View
    private lateinit var spFolder: AppCompatSpinner

    /**
     * Set only in onDialogShown, because AlertDialog buttons exist only after show. Until then,
     * updateSaveButton and the fade calls do nothing.
     */
    private var okButton: Button? = null

    private var isNew = false
    /**
     * A picked photo that is not yet saved. It is written to the database only in saveWaypoint and
     * survives recreation under "photo_fpath".
     */
    private var photoFile: File? = null
    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires. Cancelled or failed picks are ignored, and so is a result
     * that arrives while detached.
     */
    private val photoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        context?.let {
            launchPhotoIntent(it, result.data)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to true, so without arguments the waypoint stays null and the not-found dialog
        // is shown.
        isNew = true
        wpMan = WaypointDatabase.getWithContext(requireContext())
        arguments?.let { args ->
            if (args.containsKey("wp_parc")) {
                waypoint = args.getParcelable("wp_parc")
                // A parcelled waypoint counts as new only when its id is -1. A parcel with id 42
                // is edited as an existing row.
                isNew = waypoint != null && waypoint?.id == -1L
            } else if (args.containsKey("wpId")) {
                val wpId = args.getLong("wpId")
                // isNew is false even if the lookup returns null, in which case the not-found
                // dialog is shown.
                waypoint = wpMan.getWaypoint(wpId)
                isNew = false
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val ab = AlertDialog.Builder(activity)

        val wp = waypoint ?: let {
            ab.setMessage(StringIds2.waypoint_not_found)
            return ab.create()
        }
        val ctx = requireContext()
        val activity = requireActivity()

        // Restores a photo picked before a configuration change, so the thumbnail below shows it
        // instead of the stored photo.
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_fpath")) {
            photoFile = File(savedInstanceState.getString("photo_fpath")!!)
        }

        val inflater = activity.layoutInflater
        val layout = inflater.inflate(ResourceIds.dlg_edit_waypoint, null)
        if (isNew) {
            val tvHeader = layout.findViewById<TextView>(AppResourceIds.tv_title)
            tvHeader.setText(StringIds2.new_waypoint)
        }

        viewFlipper = layout.findViewById(AppResourceIds.viewflipper)

        val tvCoords = layout.findViewById<TextView>(AppResourceIds.tv_coords)
        val coordFormat = CoordFormatFactory.createFromDefaultPrefs(requireContext())
        val crd = wp.getPosition()

        // The newline separator puts each coordinate part on its own line.
        tvCoords.setText(coordFormat.format(crd, "\n"))

        val gv = layout.findViewById<RecyclerView>(AppResourceIds.rv_icons)
        mapIcons = MapIconProvider(activity)
        btIcon = layout.findViewById(AppResourceIds.bt_icon)
        btIcon.setOnClickListener { openIconPicker(activity, it) }

        viewSwitcherPhoto = layout.findViewById(AppResourceIds.viewswitcher_photo)
        // The photo views are bound only when this resource flag is true. Otherwise the whole
        // photo switcher is hidden.
        val showPhotoFeatures = resources.getBoolean(IdResources.show_photo_features)
        if (showPhotoFeatures) {
            btPhoto = layout.findViewById(AppResourceIds.bt_photo)
            btPhoto.setImageDrawable(ContextCompat.getDrawable(ctx, DrawableIds.ic_photo))
            btPhoto.setOnClickListener(this::onPhotoButtonClick)
            btPhoto.visibility = View.VISIBLE
            ivPhotoThumb = layout.findViewById(AppResourceIds.iv_photo_thumb)
            ivPhotoThumb.setOnClickListener(this::onThumbnailClick)

            // A freshly picked photo wins over stored ones, and of those only the first is shown.
            // New waypoints have no stored photos to query.
            photoFile?.let {
                showPhotoThumbnail(ctx, it)
            } ?: let {
                if (!isNew) {
                    val photos = wpMan.getPhotos(wp.id)
                    if (photos.isNotEmpty()) {
                        showPhotoThumbnail(ctx, File(photos.first().path))
                    }
                }
            }
        } else {
            viewSwitcherPhoto.visibility = View.GONE
        }
        layout.findViewById<View>(AppResourceIds.bt_back).setOnClickListener(this::onBackToMain)

        wpName = layout.findViewById(AppResourceIds.et_name)
        wpDesc = layout.findViewById(AppResourceIds.et_desc)

        val initialIcon = wp.iconId
        val mapIcon = mapIcons.getIconById(initialIcon)
        if (mapIcon != null) {
            btIcon.setImageResource(mapIcon.getIconRes())
        }
        wpName.setText(wp.getName())
        wpDesc.setText(wp.description)
        // Pressing Done in the description field saves directly, as handled in onEditorAction.
        wpDesc.setOnEditorActionListener(this)

        // Watchers are added after setText, so filling in the current values does not count as an
        // edit.
        wpName.addTextChangedListener(this)
        wpDesc.addTextChangedListener(this)

        // With no arguments or no "desc_focused" key, focus goes to the name field with its text
        // selected.
        val wpDescFocused = arguments?.let {
            it.getBoolean("desc_focused")
        } ?: false
        if (wpDescFocused) {
            wpDesc.selectAll()
            wpDesc.requestFocus()
        } else {
            wpName.selectAll()
        }

        spFolder = layout.findViewById(AppResourceIds.sp_folder)
        folderGroup = layout.findViewById(AppResourceIds.folder_group)

        // The folder row appears only when the caller asks for it and at least one folder exists.
        if (arguments?.getBoolean("show_folders") == true) {
            val folders = wpMan.getFolders()
            if (folders.isEmpty()) {
                // leave it hidden
            } else {
                spFolder.adapter = BaseRouteAdapter(ctx, folders, android.R.layout.simple_spinner_item)
                val initialFolderId = wp.parentId

                if (initialFolderId != -1L) {
                    // indexOfFirst returns -1 for a missing folder. For example, parentId 7 absent
                    // from the list gives -1, which max turns into position 0.
                    var selIdx = folders.indexOfFirst {
                        it.id == initialFolderId
                    }
                    // Passing false skips the selection animation. The listener is attached
                    // afterwards, so this preset does not mark the form edited.
                    spFolder.setSelection(kotlin.math.max(0, selIdx), false)
                }
                spFolder.onItemSelectedListener = FolderSelectedListener(initialFolderId, wp, this)
                folderGroup.visibility = View.VISIBLE
            }
        }

        // Icon ids in the waypoint category that MapIconProvider cannot resolve are skipped.
        val list = mutableListOf<MapIconProvider.MapIcon>()
        for (it in MapIconProvider.IconCategoryLookup.getIcons(MapIconProvider.IconCategory.Waypoint)) {
            mapIcons.getIcon(it)?.let {  mapIcon ->
                list += mapIcon
            }
        }
        gv.layoutManager = GridLayoutManager(ctx, 5)
        gv.adapter = MapIconAdapter(ctx, list, object : MapIconAdapter.OnIconSelectedListener {
            override fun onIconSelected(position: Int) {
                // Stores the icon, then flips back to the form and fades the save button back in.
                selectIcon(position)
                hideIconPicker()
            }
        })

        ab.setView(layout)
        // AlertDialog closes itself after a positive click, and saveWaypoint also dismisses.
        ab.setPositiveButton(StringIds2.save, this::onSavePositiveClick)

        val dialog = ab.create()
        dialog.setOnShowListener(DialogInterface.OnShowListener { di -> onDialogShown(dialog, di) })
        return dialog
    }

    /**
     * The save button fades out while the grid is showing, so it cannot be pressed from the
     * picker.
     */
    private fun openIconPicker(activity: FragmentActivity, v: View?) {
        viewFlipper.setInAnimation(activity, AnimRes.anim_in)
        viewFlipper.setOutAnimation(activity, AnimRes.anim_out)
        viewFlipper.displayedChild = 1
        ViewAnimator2.fadeOut(this@EditWaypointDialog.context, okButton)
    }

    private fun onPhotoButtonClick(v: View) = requestPhoto()

    private fun onThumbnailClick(v: View) = requestPhoto()

    private fun onBackToMain(v: View) = hideIconPicker()

    /**
     * Hides the keyboard before saving so it does not stay open after the dialog closes.
     */
    private fun onSavePositiveClick(dialog: DialogInterface, which: Int) {
        val activity = requireContext()
        BusyIndicator.hideKeyboard(activity, wpName)
        saveWaypoint()
    }

    private fun onDialogShown(
        alertDialog: AlertDialog,
        dialogInterface: DialogInterface
    ) {
        // Captured here because the button is unavailable before show. A new waypoint keeps it
        // enabled so it can be saved unchanged.
        okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        if (!isNew) {
            okButton?.isEnabled = false
        }
    }

    /**
     * After permission is granted, the picker is launched again. A denial leaves the dialog
     * unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PICK_PHOTO) {
            if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                requestPhoto()
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Launches the image picker for a waypoint photo.
     */
    private fun requestPhoto() {
        // Returns without launching the picker when the fragment is detached.
        val activity = activity ?: return
        PhotoHelper.launchImagePicker(activity, REQUEST_PICK_PHOTO, photoLauncher)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let {outState.putString("photo_fpath", it.absolutePath) }
    }

    /**
     * Turns the picker result into a Uri and File pair. On success it keeps the file, shows the
     * thumbnail and enables save. An error message becomes a long toast. If both are null, nothing
     * happens.
     */
    private fun launchPhotoIntent(context: Context, intent: Intent?) {
        PhotoHelper.resolvePickedImage(context, intent, object : PhotoHelper.ResultCallback {
            override fun onResult(result: Pair<android.net.Uri, File>?, error: String?) {
                Logger.log("EditWaypointDialog#onFinish result: $result")
                if (result != null) {
                    photoFile = result.second
                    showPhotoThumbnail(context, result.second)
                    updateSaveButton(true)
                } else if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                }
            }
        }, true)
    }

    /**
     * Shows a preview (scaled) of a WP-Photo.
     */
    private fun showPhotoThumbnail(context: Context, photoFile: File) {
        // Loads the thumbnail asynchronously at the provider's size. A null bitmap leaves the
        // switcher on the photo button.
        val tnSide = ThumbnailSizeProvider.getThumbnailSize(context)
        PhotoHelper.loadThumbnailAsync(context, photoFile, "thumb_wp_", tnSide) { bm ->
            if (bm != null) {
                ivPhotoThumb.setImageBitmap(bm)
                // Child 1 replaces the photo button with the thumbnail, and tapping the thumbnail
                // picks again.
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    /**
     * Mirrors openIconPicker: it returns to the form and fades the save button back in when it
     * exists.
     */
    private fun hideIconPicker() {
        viewFlipper.setInAnimation(activity, AnimRes.anim_in)
        viewFlipper.setOutAnimation(activity, AnimRes.anim_out)
        viewFlipper.displayedChild = 0
        okButton?.let {
            ViewAnimator2.showWithFade(this@EditWaypointDialog.context, it)
        }
    }

    /**
     * The value received is stored both as the waypoint's icon id and used for the lookup, and the
     * save button is enabled.
     */
    private fun selectIcon(index: Int) {
        waypoint?.setIconId(index)
        val mapIcon = mapIcons.getIconById(index)
        if (mapIcon != null) {
            btIcon.setImageResource(mapIcon.getIconRes())
        }
        updateSaveButton(true)
    }

    /**
     * Saves the currently represented waypoint to the database.
     */
    private fun saveWaypoint() {
        // Without a waypoint there is nothing to save. The fields are trimmed, so a name of "
        // Camp " is stored as "Camp".
        val wp = waypoint ?: return
        wp.name = wpName.text.toString().trim()
        wp.description = wpDesc.text.toString().trim()

        val context: Context = requireActivity()

        val toast = if (isNew) {
            // The photo is keyed by the row id returned here, not by wp.id.
            val rowId = wpMan.addWaypoint(wp)
            // if the new waypoint has a photo...
            photoFile?.let {
                wpMan.addPhoto(rowId, it)
            }

            // notify the waypoint-screen/overlay
            if (context is BaseMapActivity2) {
                // Only an activity hosting the map gets the new waypoint added to its overlay and
                // a map refresh, so it appears without reloading. The marker overlay is removed
                // when enabled.
                val evtHandler = (context as MapEventHandler).getMapComponent()
                if (evtHandler != null) {
                    (evtHandler.getOverlay(2) as WaypointOverlay).add(wp)
                    if (evtHandler.getMarkerOverlay()?.isEnabled == true) {
                        evtHandler.removeOverlay(24)
                    }
                    (context as BaseMapActivity2).mapView.refresh()
                }
            }
            // A null name is shown as an empty string in the message.
            Toast.makeText(context, context.getString(StringIds2.waypoint_added, wp.getName()?: ""), Toast.LENGTH_SHORT)
        } else {
            // When photoFile is set, it is added to the existing row on every save.
            wpMan.updateWaypoint(wp)
            photoFile?.let {
                wpMan.addPhoto(wp.id, it)
            }

            Toast.makeText(context, StringIds2.changes_saved, Toast.LENGTH_SHORT)
        }
        toast.show()
        // Closes the dialog after both the new and the existing path, including a save triggered
        // from the keyboard.
        dialog?.dismiss()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Any change enables save, even typing back the original text.
     */
    override fun afterTextChanged(s: Editable) {
        updateSaveButton(true)
    }

    private fun updateSaveButton(enable: Boolean) {
        okButton?.isEnabled = enable
    }

    /**
     * Picker results delivered through the older request-code path are handled the same way as
     * results from photoLauncher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.log("EditWaypointDialog: onActivityResult data: $data")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PICK_PHOTO) {
            launchPhotoIntent(requireContext(), data)
        }
    }

    /**
     * Only the Done action saves and consumes the event. Other actions keep their default
     * handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveWaypoint()
            true
        } else false
    }

    /**
     * Records the user's folder choice on the waypoint and enables save, ignoring reselection of
     * the original folder.
     */
    class FolderSelectedListener(private val initialId: Long, private val waypoint: Waypoint, private val dialog: EditWaypointDialog) : AdapterView.OnItemSelectedListener {

        // With no initial folder, the spinner's first report is its preset item, not a user choice.
        private var skipPreset = initialId == -1L

        /**
         * The adapter's item id is stored as the folder id. For example, with initialId 5, picking
         * id 5 does nothing, while picking id 8 calls setFolderId(8).
         */
        override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            if (skipPreset) {
                skipPreset = false
                return
            }
            if (id != initialId) {
                waypoint.setFolderId(id)
                dialog.updateSaveButton(true)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    companion object {
        /**
         * One request code serves the permission request, the picker launch and onActivityResult.
         */
        private const val REQUEST_PICK_PHOTO = 2400
    }
}

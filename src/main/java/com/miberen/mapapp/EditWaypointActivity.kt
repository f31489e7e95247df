/*
 * Edits one existing waypoint, chosen by the id in the intent extras: its name, description, map
 * icon and a single photo. onCreate loads the waypoint or finishes, wires the fields, and shows
 * the first stored photo in a PhotoViewFragment tagged "vpFrag" and as a thumbnail in a
 * ViewSwitcher. A newly picked or captured photo is kept in tempPhotoFile and photoUri. It is
 * written to the repository only by onSaveAction, together with the trimmed name and description.
 * hasPhoto decides whether the delete-photo menu item is visible. Confirming the delete dialog
 * removes stored photos at once, without waiting for save.
 */
package com.miberen.mapapp

import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import app.dialog2.IconPickerDialog
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.PhotoHelper
import app.routes.FavoritesRepository
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import res.AppStrings
import sensors.Waypoint as FavoriteEntity
import theme.CommonStrings
import java.io.File

class EditWaypointActivity : BaseMenuActivity(), PhotoViewFragment.PhotoFragmentListener, TextWatcher, TextView.OnEditorActionListener,
    ChoiceDialogFragment.ItemSelectListener {

    companion object {
        // menu item id and dialog action for deleting the photo
        private const val ACTION_DELETE_PHOTO = 234

        // request code used when launching the camera / photo picker
        private const val REQUEST_CODE_PHOTO = 1679
    }

    private lateinit var wpMan: FavoritesRepository
    private lateinit var btIcon: ImageButton
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText

    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView

    /**
     * Stays null only when the lookup in onCreate fails, and the activity then finishes.
     */
    private var waypoint: FavoriteEntity? = null
    private lateinit var mapIcons: MapIconProvider
    /**
     * Set only by a picker result or by restored state. An already stored photo leaves it null, so
     * saving does not add that photo a second time.
     */
    private var tempPhotoFile: File? = null
    /**
     * Uri of the photo on screen. A null value makes openPhotoViewer do nothing and lets icon
     * selection remove the photo fragment.
     */
    private var photoUri: Uri? = null
    /**
     * Read by onPrepareOptionsMenu to show or hide the delete-photo item.
     */
    private var hasPhoto = false

    /**
     * Registered as a field initializer so registration happens before the activity starts.
     * Cancelled or failed results are ignored.
     */
    private val photoPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            handlePickerIntent(this@EditWaypointActivity, result.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.activityEditWaypoint)

        val titleBarView: View = findViewById(AppResourceIds.titleBar)
        titleBarView.visibility = View.GONE

        mapIcons = MapIconProvider(this)
        wpMan = FavoritesRepository.getInstance(this)

        val b = intent.extras
        // Missing extras or a missing key pass -1L to getWaypoint, and the null check below
        // handles a failed lookup.
        val wpID = b?.getLong("wpId") ?: -1L
        waypoint = wpMan.getWaypoint(wpID)

        if (waypoint == null) {
            Toast.makeText(this, getString(StringIds2.notFound, getString(CommonStrings.waypoint)), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        btIcon = findViewById(AppResourceIds.iconButton)
        btIcon.setOnClickListener {
            val dlg = IconPickerDialog()
            val args = Bundle()
            // Action 1 is the code onActionSelected checks to receive the chosen icon.
            args.putInt("action", 1)
            dlg.arguments = args
            DialogHelper.showDialog(this@EditWaypointActivity, dlg)
        }

        wpName = findViewById(AppResourceIds.nameField)
        wpName.setText(waypoint?.name)
        // Every edit reaches afterTextChanged, which calls enableSave.
        wpName.addTextChangedListener(this)

        wpDesc = findViewById(AppResourceIds.descriptionField)
        wpDesc.setText(waypoint?.description)
        wpDesc.addTextChangedListener(this)
        // The Done key in the description field saves and closes, through onEditorAction.
        wpDesc.setOnEditorActionListener(this)

        waypoint?.also { wp ->
            viewSwitcherPhoto = findViewById(AppResourceIds.photoSwitcher)

            if (resources.getBoolean(IdResources.photosEnabled)) {
                btPhoto = findViewById(AppResourceIds.photoButton)
                btPhoto.setOnClickListener {
                    launchPhotoPicker()
                }

                if (!resources.getBoolean(IdResources.useDefaultPhotoIcon)) {
                    btPhoto.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.altPhotoIcon))
                }
                btPhoto.visibility = View.VISIBLE

                ivPhotoThumb = findViewById(AppResourceIds.photoThumb)
                ivPhotoThumb.setOnClickListener {
                    launchPhotoPicker()
                }

                // Only the first stored photo is shown. tempPhotoFile is left unset here on
                // purpose.
                val photos = wpMan.getPhotos(wp.id)
                if (photos.isNotEmpty()) {
                    val photo = photos.first()
                    val f = File(photo.path)
                    val fpUri = PhotoHelper.getShareUri(this@EditWaypointActivity, f)
                    // The thumbnail loads asynchronously and flips the switcher to child 1 when a
                    // bitmap arrives.
                    onTempPhotoReady(this, f)

                    photoUri = fpUri
                    hasPhoto = true
                }
            } else {
                viewSwitcherPhoto.visibility = View.GONE
            }

            val mapIcon = mapIcons.getIcon(wp.iconId)
            mapIcon?.also {
                btIcon.setImageResource(it.drawableResId)
            }
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores "vpFrag" itself, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            val frag = PhotoViewFragment()

            photoUri?.also { uri ->
                val fArgs = Bundle()
                fArgs.putString("photo_uri", uri.toString())
                // Rounded corners are requested only here. showPhotoFragment does not pass this
                // flag.
                fArgs.putBoolean("rounded_corners", true)
                frag.arguments = fArgs

                supportFragmentManager.beginTransaction().add(AppResourceIds.photoContainer, frag, "vpFrag").commit()

            } ?: removePhotoFragment()
        }

        // Retrieve Photo file
        savedInstanceState?.also {
            // Restores a photo picked before recreation. It replaces the stored photo's uri, and
            // because tempPhotoFile is set, save will add it.
            it.getString("tpPath")?.also { path ->
                val f = File(path)
                val fpUri = PhotoHelper.getShareUri(this@EditWaypointActivity, f)
                onTempPhotoReady(this, f)

                tempPhotoFile = f
                photoUri = fpUri
                hasPhoto = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The item is added on every menu creation. Its visibility is decided in
        // onPrepareOptionsMenu.
        menu.add(Menu.NONE, ACTION_DELETE_PHOTO, 0, StringIds2.deletePhoto)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ACTION_DELETE_PHOTO) {
            val confirmDialog = ConfirmDialog()

            val args = Bundle().also {
                it.putString("title", getString(StringIds2.deletePhoto))
                it.putString("msg", getString(StringIds2.deletePhotoQuestion))
                it.putString("bt.pos.txt", getString(CommonStrings.delete))
                // This code comes back as reqCode in onPositive when the user confirms.
                it.putInt("action", ACTION_DELETE_PHOTO)
            }
            confirmDialog.arguments = args

            DialogHelper.showDialog(supportFragmentManager, confirmDialog)

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        val deleteItem = menu.findItem(ACTION_DELETE_PHOTO)
        // Runs again after each invalidateOptionsMenu, so changes to hasPhoto show up in the menu.
        deleteItem.isVisible = hasPhoto

        return true
    }

    /**
     * The temp photo is added before the waypoint is updated. finish runs even when waypoint is
     * null.
     */
    override fun onSaveAction() {
        waypoint?.also { wp ->
            tempPhotoFile?.also { f ->
                this@EditWaypointActivity.wpMan.addPhoto(wp.id, f)
            }

            wp.name = wpName.text.toString().trim()
            wp.description = wpDesc.text.toString().trim()
            this@EditWaypointActivity.wpMan.update(wp)

            WaypointRegistry.setLastPinTime(wp.id)

            Toast.makeText(this@EditWaypointActivity, StringIds2.saved, Toast.LENGTH_SHORT).show()
        }

        finish()
    }

    override fun afterTextChanged(s: Editable) {
        enableSave()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Only IME_ACTION_DONE is handled. Returning false for other actions leaves them to default
     * handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onSaveAction()
            handled = true
        }
        return handled
    }

    override fun onPositive(reqCode: Int, data: Intent?) {
        super.onPositive(reqCode, data)

        if (reqCode == ACTION_DELETE_PHOTO) {
            deleteWaypointPhoto()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the temp file path is saved. onCreate rebuilds photoUri from it through
        // PhotoHelper.getShareUri.
        tempPhotoFile?.also { file ->
            outState.putString("tpPath", file.absolutePath)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked. The picker is relaunched only for the same code
        // handed to launchCameraOrPicker.
        if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQUEST_CODE_PHOTO -> launchPhotoPicker()
            }
        }
    }

    private fun removePhotoFragment() {
        // Photo state is cleared only when the fragment exists. With no fragment, photoUri and
        // hasPhoto are left as they were.
        supportFragmentManager.findFragmentByTag("vpFrag")?.also {
            supportFragmentManager.beginTransaction().remove(it).commit()

            photoUri = null
            hasPhoto = false
        }
    }

    private fun showPhotoFragment(photoUri: Uri) {
        // An existing fragment is reused through showPhoto, otherwise a new one is added under the
        // same tag.
        supportFragmentManager.findFragmentByTag("vpFrag")?.also {
            (it as PhotoViewFragment).showPhoto(photoUri)
        } ?: run {
            val frag = PhotoViewFragment()
            val args = Bundle()
            args.putString("photo_uri", photoUri.toString())
            frag.arguments = args

            supportFragmentManager.beginTransaction().add(AppResourceIds.photoContainer, frag, "vpFrag").commit()
        }
    }

    private fun deleteWaypointPhoto() {
        waypoint?.also { wp ->
            wpMan.deletePhotos(wp.id)

            viewSwitcherPhoto.displayedChild = 0
            removePhotoFragment()

            photoUri = null
            tempPhotoFile = null
            hasPhoto = false

            // Refreshes the menu so the delete item is hidden.
            invalidateOptionsMenu()
            enableSave()

        }
    }

    private fun handlePickerIntent(context: Context, data: Intent?) {
        // The callback gets either a uri and file pair or null with an optional message, which is
        // shown as a long toast.
        PhotoHelper.resolvePickedImage(context, data, object : PhotoHelper.ResultCallback {
            override fun onResult(result: Pair<Uri, File>?, message: String?) {
                Logger.debug("EditWaypointDialog#onFinish result: $result")
                if (result != null) {
                    photoUri = result.first
                    tempPhotoFile = result.second
                    // applyPhotoUri shows or updates the fragment and refreshes the menu. The
                    // thumbnail then loads separately.
                    applyPhotoUri(result.first)
                    onTempPhotoReady(context, result.second)

                    hasPhoto = true
                    enableSave()

                } else message?.also { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            }
        }, true)
    }

    // ------------------------------ Photo Handling
    private fun applyPhotoUri(photoUri: Uri) {
        showPhotoFragment(photoUri)

        hasPhoto = true
        this@EditWaypointActivity.photoUri = photoUri
        invalidateOptionsMenu()
    }

    private fun launchPhotoPicker() {
        PhotoHelper.launchCameraOrPicker(this@EditWaypointActivity, REQUEST_CODE_PHOTO, photoPickerLauncher)
    }

    private fun onTempPhotoReady(ctx: Context, photoFile: File) {
        // A null bitmap leaves the switcher on its current child.
        PhotoHelper.loadThumbnailAsync(ctx, photoFile, "thumb_wp_", ThumbnailSizeProvider.getThumbSize(ctx)) { bmp ->
            bmp?.apply {
                ivPhotoThumb.setImageBitmap(bmp)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }
    // ---------------------------------------------------------------------------------------------

    override fun onActionSelected(actionCode: Int, selected: Int, returnData: Intent?) {
        // selected is stored directly as the icon id. An unknown id leaves the button image
        // unchanged but still enables save.
        if (actionCode == 1) { // action code given to the icon picker dialog
            waypoint?.also { wp ->
                wp.iconId = selected

                val ic = mapIcons.getIcon(wp.iconId)
                ic?.also {
                    btIcon.setImageResource(it.drawableResId)
                    if (photoUri == null) {
                        removePhotoFragment()
                    }
                }

                enableSave()
            }
        }
    }

    override fun openPhotoViewer(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?) {
        // Does nothing when no photo is shown.
        if (photoUri == null) return

        val viewIntent = Intent(this@EditWaypointActivity, ViewPhotoActivity::class.java)

        // Uses the waypoint's stored name, which changes only in onSaveAction, so unsaved edits to
        // the name field are not used. A null or empty name falls back to the unnamed string.
        val title = waypoint?.name?.takeIf { it.isNotEmpty() } ?: getString(AppStrings.unnamed)
        viewIntent.putExtra("title", title)
        viewIntent.putExtra("photo_uri", photoUri.toString())

        startActivity(viewIntent)
    }
}

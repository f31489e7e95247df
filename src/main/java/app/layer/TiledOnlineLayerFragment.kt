/*
 * Collects the settings for an online tile layer, tests them by downloading one tile, shows a
 * preview and saves the layer. The form can be filled by hand, or from a JSON list of suggestions:
 * fetchSuggestions, then parseSuggestions, then showSuggestionPicker, with onActionSelected
 * copying the chosen entry into the fields. The test button runs startTest, which validates the
 * fields, stores a CustomTileCacheInfo in `data` and starts LayerPreviewTask. That task fetches a
 * tile near the bounding box centre, then sets `testSuccessful`, the preview and the button's
 * selected state. A second tap on a selected button advances the wizard, and the save menu item
 * calls saveCacheLayer, which needs `data`.
 */
package app.layer

import app.dialog.ProgressTask
import app.dialog2.AlertWebViewDialogFragment
import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import app.geo.CoordinateFormats
import app.geo.ConnectivityHelper
import app.geo.DialogHelper
import app.geo.FieldValidator
import app.geo.JsonHelper
import app.geo.Logger
import app.routes.CacheDownloader
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.BoundingBoxPickerFragment
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import res.AppStrings
import sensors.BoundingBox
import theme.CommonStrings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * UI to add a tiled online layer.
 *
 * @see AddTiledOnlineLayerFragmentActivity
 */
class TiledOnlineLayerFragment : Fragment(), ChoiceDialogFragment.ItemSelectListener,
    ConfirmDialog.ConfirmListener, BoundingBoxPickerFragment.BoundingBoxListener {

    private lateinit var scrollView: ScrollView
    private lateinit var etBaseUrl: EditText
    private lateinit var etLayerName: EditText
    private lateinit var etUrlSuffix: EditText
    private lateinit var etLocalCache: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var spUrlScheme: Spinner
    private lateinit var spImgExt: Spinner
    private lateinit var cbOverlay: CheckBox
    private lateinit var cbCache: CheckBox
    private lateinit var btTest: FloatingActionButton
    private lateinit var tvBBox: TextView
    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    /**
     * Filled by showSuggestionPicker from the first successful fetch, so later menu taps reopen
     * the picker without network access; onActionSelected resolves the picked index against this
     * list.
     */
    private var suggestionsCache: ArrayList<LayerSuggestion>? = null
    /**
     * Last suggestion picked in onActionSelected; onCacheToggled reads it to warn when caching is
     * not allowed, and request code 24 reads its terms-of-use link.
     */
    private var selectedLayer: LayerSuggestion? = null
    /**
     * Built by startTest and read by LayerPreviewTask, onPrepareOptionsMenu and saveCacheLayer. It
     * is assigned before the cache directory and zoom order checks, so it can hold a config even
     * when those checks stopped the test.
     */
    private var data: CustomTileCacheInfo? = null
    /**
     * Null until the picker reports a box; buildTestUrl then uses BoundingBox.defaultBox(), while
     * buildCacheInfo and saveCacheLayer pass the null on unchanged.
     */
    private var bbox: BoundingBox? = null
    private val tileMath = TileMath()
    /**
     * Cleared at the start of every onPostExecute and set only when a decoded tile came back; it
     * drives the save item's visibility and the test button's selected state.
     */
    private var testSuccessful = false

    /**
     * One entry of the suggestion JSON, copied field by field into the form by onActionSelected.
     */
    class LayerSuggestion {
        var name: String? = null
        var baseUrl: String? = null
        var urlSuffix: String? = null
        var minZoom = 0
        var maxZoom = 0
        var imgExt: String? = null
        var termsOfUseHref: String? = null
        var isCachingAllowed = false
        /**
         * Uses the same numbering as schemeName: 0 osm, 1 google, 2 bing; only setUrlScheme writes
         * it.
         */
        var urlScheme = 0
            private set

        /**
         * The match ignores case and surrounding blanks, so " Bing " gives 2, and any other text
         * gives 0; a null argument leaves the current value.
         */
        fun setUrlScheme(urlScheme: String?) {
            if (urlScheme == null) return
            val s = urlScheme.trim().lowercase()
            this.urlScheme = if (s == "google") 1 else if (s == "bing") 2 else 0
        }
    }

    /**
     * Outcome of one tile download, created in doInBackground; onPostExecute checks `exception`
     * first and only reads the response fields when it is null.
     */
    class TileFetchResult {
        var checkedUrl: String? = null
            private set
        var exception: Exception? = null
            private set
        var responseMessage: String? = null
            private set
        var responseCode = 0
            private set
        var isTileValid: Boolean = false
            private set

        /**
         * Used when no test URL could be built; checkedUrl stays null, so the error dialog offers
         * no browser button.
         */
        constructor(errMsg: String) {
            checkedUrl = null
            exception = IllegalStateException(errMsg)
        }

        constructor(checkedUrl: String, e: Exception) {
            this.checkedUrl = checkedUrl
            this.exception = e
        }

        constructor(
            checkedUrl: String,
            responseMsg: String,
            responseCode: Int,
            isTileValid: Boolean
        ) {
            this.checkedUrl = checkedUrl
            this.responseMessage = responseMsg
            this.responseCode = responseCode
            this.isTileValid = isTileValid
        }
    }

    /**
     * Removes the progress dialog that fetchSuggestions adds under "pgr_tag"; does nothing if it
     * is already gone, so both the success and the error path can call it.
     */
    private fun removeProgressFragment() {
        var fragment = parentFragmentManager.findFragmentByTag("pgr_tag")
        if (fragment != null) parentFragmentManager.beginTransaction()
            .remove(fragment).commit()
    }

    /**
     * Fetch layer list suggestion from the default service.
     */
    private fun fetchSuggestions() {
        // Checks the network, shows a progress dialog, then requests the suggestion list
        // asynchronously; parseSuggestions or the error callback closes the dialog again.
        val ctx = requireContext()

        // uh-oh - no connectivity, so no cry...
        if (!ConnectivityHelper.isNetworkAvailable(ctx)) {
            Toast.makeText(activity, CommonStrings.no_network, Toast.LENGTH_LONG).show()
            return
        }

        // First: Add a fragment to show the progress.
        val args = Bundle()
        // These arguments configure the ProgressDialogFragment; the tag "pgr_tag" must match the
        // one removeProgressFragment looks up.
        args.putBoolean("prg_ind", true)
        args.putString("msg", getString(CommonStrings.please_wait))
        val df = ProgressDialogFragment()
        df.arguments = args
        DialogHelper.addFragment(parentFragmentManager, df, true, "pgr_tag")

        // The `!!` throws before any request is made if getSearchUrl returns null; the error
        // lambda closes the progress dialog and shows the service's message as a toast.
        ElevationApi.requestAsync(
            ctx,
            ElevationApi.getSearchUrl(ctx)!!,
            { v -> parseSuggestions(v) }) { _, msg ->
            removeProgressFragment()
            Toast.makeText(
                activity, msg, Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun parseSuggestions(v: JSONObject) {
        // Runs first, so the progress dialog closes even when parsing below fails.
        removeProgressFragment()
        val suggestions = ArrayList<LayerSuggestion>()
        // The keys name, baseUrl, cachingAllowed, imgExt and urlScheme are required; one missing
        // key throws JSONException and drops the whole list, so no picker is shown.
        try {
            val result = v.getJSONArray("result")
            val count = result.length()
            var i = 0
            while (i < count) {
                val jsonObj = result.getJSONObject(i)

                val layerSuggestion = LayerSuggestion()
                layerSuggestion.name = jsonObj.getString("name")
                layerSuggestion.baseUrl = jsonObj.getString("baseUrl")
                layerSuggestion.urlSuffix =
                    if (jsonObj.has("urlSuffix")) jsonObj.getString("urlSuffix") else ""
                layerSuggestion.isCachingAllowed = jsonObj.getBoolean("cachingAllowed")
                layerSuggestion.minZoom =
                    if (jsonObj.has("minz")) jsonObj.getInt("minz") else 0 // default: 0
                layerSuggestion.maxZoom = JsonHelper.getFirstInt(jsonObj, "maxz", "maxZoomLevel")
                layerSuggestion.imgExt = jsonObj.getString("imgExt")
                layerSuggestion.termsOfUseHref =
                    if (jsonObj.has("termsOfUseHref")) jsonObj.getString("termsOfUseHref") else null
                layerSuggestion.setUrlScheme(jsonObj.getString("urlScheme"))
                suggestions.add(layerSuggestion)
                i++
            }

            showSuggestionPicker(suggestions)
        } catch (e: JSONException) {
            Logger.logException(e)
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps the spinner back to a file extension: position 1 gives ".jpg", 2 gives ".png", and 0 or
     * no selection gives null; selectImgExt is the reverse mapping.
     */
    private fun getSelectedImgExt(): String? {
        return when (spImgExt.selectedItemPosition) {
            1 -> ".jpg"
            2 -> ".png"
            else -> null
        }
    }

    /**
     * Removes spaces and underscores only, so "My Layer_1" becomes "MyLayer1"; the layer-name
     * watcher puts the result into the local cache field.
     */
    private fun sanitizeLayerName(txt: String): String {
        return txt.replace(" ", "").replace("_", "")
    }

    /**
     * Picks a detailed tile near the centre of the bounding box. The viewport is a square the size
     * of the shorter screen side, so a 1080 by 1920 screen gives 1080 by 1080. The zoom
     * CoordinateFormats.calcZoom returns for that square is raised to minZoomLevel if lower, then
     * converted to tile x and y at 256 pixels. Returns null when tcInfo is null.
     */
    private fun buildTestUrl(tcInfo: TiledMapLayer?, minZoomLevel: Int, maxZoomLevel: Int): String? {
        val detailsTileSize = 256

        val aBBox: BoundingBox = bbox ?: BoundingBox.defaultBox()

        val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = wm.defaultDisplay
        val outMetrics = DisplayMetrics()
        d.getMetrics(outMetrics)
        val width = min(outMetrics.heightPixels, outMetrics.widthPixels)
        val height = width

        val detailsZoom = max(
            CoordinateFormats.calcZoom(
                aBBox,
                width,
                height,
                1.0f,
                maxZoomLevel,
                detailsTileSize
            ), minZoomLevel
        )
        val centerPoint = aBBox.centerPoint()

        return tcInfo?.getBaseTileUrl(
            tileMath.lonToTileX(
                centerPoint.longitude,
                detailsZoom,
                detailsTileSize
            ), tileMath.latToTileY(centerPoint.latitude, detailsZoom, detailsTileSize), detailsZoom
        )
    }

    /**
     * Index order must match the URL scheme spinner entries. Values outside 0..4 give null, which
     * would make the `!!` in buildCacheInfo throw; selectedUrlSchemeIndex keeps the index in
     * range.
     */
    private fun schemeName(urlScheme: Int): String? {
        return when (urlScheme) {
            0 -> "osm"
            1 -> "google"
            2 -> "bing"
            3 -> "zyx"
            4 -> "tms"
            else -> null
        }
    }

    private fun selectedUrlSchemeIndex(): Int {
        // A position outside 0..4, for example -1 when nothing is selected, falls back to 0, the
        // "osm" scheme.
        return if (spUrlScheme.selectedItemPosition in 0..4) spUrlScheme.selectedItemPosition else 0
    }

    /**
     * When the picked suggestion forbids caching and the box gets checked, a warning with request
     * code 23 is shown. The local cache field follows the box either way.
     */
    private fun onCacheToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        val aLayer = selectedLayer
        if (aLayer != null && !aLayer.isCachingAllowed && isChecked) {
            val cd = ConfirmDialog()
            val args = Bundle()
            args.putString("msg", getString(StringIds2.caching_not_allowed))
            args.putString("bt.pos.txt", getString(CommonStrings.proceed))
            cd.arguments = args
            // Request code 23 is matched in onDialogResult.
            cd.setTargetFragment(this, 23)
            DialogHelper.showDialogInActivity(activity, cd)
        }
        etLocalCache.isEnabled = isChecked
    }

    private fun onTestClicked(v: View?) {
        // The button is selected only after a passing test (see the end of onPostExecute), so a
        // second tap moves the wizard on; the cast requires the host to be
        // AddTiledOnlineLayerFragmentActivity.
        if (btTest.isSelected) {
            (activity as AddTiledOnlineLayerFragmentActivity).goToNextStep()
        } else {
            startTest()
        }
    }

    private fun onBBoxClicked(v: View?) {
        val f = BoundingBoxPickerFragment()
        // The picker reports its result through onBBoxChanged.
        f.setTargetFragment(this, 0)
        DialogHelper.showDialogInActivity(activity, f)
    }

    /**
     * Stores the list and passes the names in the same order, so the index the dialog returns
     * indexes suggestionsCache directly; action 2 is what onActionSelected checks.
     */
    private fun showSuggestionPicker(suggestions: ArrayList<LayerSuggestion>) {
        val f =
            ChoiceDialogFragment()
        val arguments = Bundle()
        arguments.putInt("action", 2)
        suggestionsCache = suggestions

        val items = arrayOfNulls<String>(suggestions.size)
        for (i in suggestions.indices) {
            items[i] = suggestions[i].name
        }

        arguments.putStringArray("slct.arr", items)
        f.arguments = arguments
        f.setTargetFragment(this, 2)
        DialogHelper.showDialogInActivity(activity, f)
    }

    private fun selectImgExt(imgExt: String?) {
        // The empty string gives 0 and ".jpg" gives 1; everything else, including null and ".png",
        // gives 2.
        val posImgExt = if (imgExt != null && imgExt.isEmpty()) 0 else if ((".jpg" == imgExt)) 1 else 2
        spImgExt.setSelection(posImgExt)
    }

    private fun selectUrlScheme(urlScheme: Int) {
        // Only schemes 0 to 2 can come from a LayerSuggestion; any other value leaves the spinner
        // where it is.
        when (urlScheme) {
            0 -> spUrlScheme.setSelection(0)
            1 -> spUrlScheme.setSelection(1)
            2 -> spUrlScheme.setSelection(2)
        }
    }

    /**
     * Case-insensitive prefix test, so "https" also matches; null gives false. It decides whether
     * error dialogs offer to open the URL in a browser.
     */
    private fun startsWithHttp(checkedUrl: String?): Boolean {
        return (checkedUrl != null
                && checkedUrl.lowercase().startsWith("http"))
    }

    /**
     * Validation order: base URL and layer name must be non-empty, min zoom at most 15, max zoom
     * at most 21. The config is then built, the cache name is checked when caching is on, and min
     * must not exceed max. Every failure marks a field and returns before any network access. A
     * true result from FieldValidator.validateNotEmpty means the field failed.
     */
    private fun startTest() {
        if (FieldValidator.validateNotEmpty(etBaseUrl, getString(StringIds2.value_required), false)) return

        val baseUrl = etBaseUrl.text.toString().trim()

        if (FieldValidator.validateNotEmpty(etLayerName, getString(StringIds2.value_required), false)) return

        val layerName = etLayerName.text.toString().trim()
        val localCacheName = etLocalCache.text.toString().trim()
        var zoomStart = parseCheckZoom(etMinZoom, 0, 15)
        if (zoomStart == -1) return

        val zoomEnd = parseCheckZoom(etMaxZoom, zoomStart, 21)
        if (zoomEnd == -1) return

        val urlSuffix = etUrlSuffix.text.toString().trim()
        // A blank suffix is passed as null rather than an empty string.
        val aUrlSuffix = if (urlSuffix.isBlank()) null else urlSuffix
        val urlScheme = selectedUrlSchemeIndex()
        data = buildCacheInfo(
            urlScheme,
            baseUrl,
            aUrlSuffix,
            layerName,
            localCacheName,
            cbCache.isChecked,
            getSelectedImgExt(),
            zoomStart,
            zoomEnd
        )

        val ctx = requireActivity()

        if (cbCache.isChecked) {
            if (FieldValidator.validateNotEmpty(
                    etLocalCache, getString(StringIds2.value_required), false
                )
            ) return

            val rootDir = AppStorageHelper.getStorageRoot(ctx)

            // The cache folder is the storage root plus the built config's cache prefix; an
            // existing folder blocks the test so that an existing cache is not reused under a new
            // layer.
            val layerDir = File(rootDir, data?.cachePrefix)
            if (layerDir.exists()) {
                val msg = getString(StringIds2.cache_dir_exists, layerDir.absolutePath)
                etLocalCache.error = msg
                return
            } else {
                etLocalCache.error = null
            }
        } else {
            System.currentTimeMillis().toString()
        }

        // Checked here because parseCheckZoom only compares each value against its own upper
        // limit.
        if (zoomStart > zoomEnd) {
            etMinZoom.error = getString(AppStrings.value_out_of_range)
            etMaxZoom.error = getString(AppStrings.value_out_of_range)
            return
        } else {
            etMinZoom.error = null
            etMaxZoom.error = null
        }

        try {
            // Runs the tile test with the validated zoom range; the task reads the config from
            // `data`, which was set above.
            LayerPreviewTask(
                ctx, this@TiledOnlineLayerFragment, zoomStart, zoomEnd
            ).execute()
        } catch (e: NumberFormatException) {
            etMaxZoom.error = e.localizedMessage
        }
    }

    /**
     * Returns the zoom, or -1 when the field is empty, not an integer or above maxZoom, so -1 is
     * the only failure value callers check. Here minZoom is compared only with maxZoom, never with
     * the parsed value. Min <= max is checked separately in startTest.
     */
    private fun parseCheckZoom(et: EditText, minZoom: Int, maxZoom: Int): Int {
        if (FieldValidator.validateNotEmpty(et, getString(StringIds2.value_required), false)) return -1

        try {
            val z = Integer.parseInt(et.text.toString().trim())
            // For the max field, minZoom is zoomStart (at most 15) and maxZoom is 21, so the first
            // test always holds and only z <= 21 matters: "18" returns 18, "25" marks the field
            // and returns -1.
            if (maxZoom >= minZoom && z <= maxZoom) {
                et.error = null
                return z
            }

            et.error = getString(AppStrings.value_out_of_range)
            return -1
        } catch (iae: NumberFormatException) {
            et.error = iae.localizedMessage
            return -1
        }
    }

    private fun onSuggestClicked() {
        // The first tap fetches the list from the network; later taps reuse the cache, so the list
        // is never refreshed while this fragment lives.
        if (suggestionsCache == null) fetchSuggestions()
        else showSuggestionPicker(suggestionsCache!!)
    }

    /**
     * Turns the validated form values into an initialized CustomTileCacheInfo. For the bing scheme
     * (2) a min zoom below 1 is raised to 1 and written back into the min zoom field, so a 0
     * becomes 1. The tile size 256 matches the one buildTestUrl uses for tile coordinates.
     */
    private fun buildCacheInfo(
        urlScheme: Int,
        baseUrl: String,
        urlSuffix: String?,
        layerName: String,
        localCacheName: String,
        isCacheable: Boolean,
        imgExt: String?,
        minZoomLevel: Int,
        maxZoomLevel: Int
    ): CustomTileCacheInfo {
        var zoomStart = minZoomLevel
        if (urlScheme == 2 && zoomStart < 1) {
            etMinZoom.setText((1.toString()))
            zoomStart = 1
        }

        val rv = CustomTileCacheInfo()
        val c = CustomTileCacheInfo.Config(
            schemeName(urlScheme)!!,
            baseUrl,
            urlSuffix,
            layerName,
            localCacheName,
            imgExt,
            bbox,
            zoomStart,
            maxZoomLevel,
            256,
            isCacheable,
            false
        )
        rv.initialize(requireContext(), c, null)
        return rv
    }

    override fun onBBoxChanged(bbox: BoundingBox?) {
        // Only stored here; the config in `data` picks up the new box at the next startTest. A
        // null box clears the label.
        this.bbox = bbox
        tvBBox.text = bbox?.toString()
    }

    /**
     * Copies the chosen suggestion into the form and clears old field errors. It also checks the
     * cache box, which calls onCacheToggled only if the box was unchecked. The local cache field
     * is enabled only when the suggestion allows caching, and the old preview is hidden. When a
     * terms-of-use link exists it is shown in a dialog with request code 24.
     */
    override fun onActionSelected(
        actionCode: Int,
        selected: Int,
        returnData: Intent?
    ) {
        if (actionCode == 2) {
            // Ignores a result that arrives without a cached list, since the index could not be
            // resolved.
            val suggestions = suggestionsCache ?: return

            selectedLayer = suggestions[selected]

            etBaseUrl.error = null
            etLayerName.error = null
            etMinZoom.error = null
            etMaxZoom.error = null

            etBaseUrl.setText(selectedLayer!!.baseUrl)
            etUrlSuffix.setText(selectedLayer!!.urlSuffix)
            etLayerName.setText(selectedLayer!!.name)
            etMinZoom.setText(selectedLayer!!.minZoom.toString())
            etMaxZoom.setText(selectedLayer!!.maxZoom.toString())
            selectUrlScheme(selectedLayer!!.urlScheme)
            selectImgExt(selectedLayer!!.imgExt)
            // Setting the box can show the caching warning, which is why the next line sets the
            // field's enabled state afterwards.
            cbCache.isChecked = true
            etLocalCache.isEnabled = selectedLayer!!.isCachingAllowed
            btTest.isEnabled = true
            mapViewRoot.visibility = View.GONE

            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            if (selectedLayer!!.termsOfUseHref != null) {
                val d = AlertWebViewDialogFragment()
                val args = Bundle()
                args.putString("title", selectedLayer!!.name)
                args.putString("bt.pos.txt", getString(StringIds2.open_in_browser))
                args.putString("bt.neg.txt", getString(StringIds2.close))
                args.putString("msg_href", selectedLayer!!.termsOfUseHref)
                d.arguments = args
                d.setTargetFragment(this, 24)
                DialogHelper.showDialogInActivity(activity, d)
            }
        }
    }

    /**
     * Creates the layer from the tested config with the cache and overlay checkboxes. It returns
     * true only when CacheDownloader returned layer info. In that case it dispatches a LayerState
     * for the new layer to BaseMapActivity2 and shows a toast. No config, a null result or any
     * exception gives false, and an exception is logged and shown as a toast.
     */
    fun saveCacheLayer(): Boolean {
        val data = data ?: return false

        val ctx = requireActivity()

        try {
            val cd =
                CacheDownloader.getInstance(ctx)
            val info: CacheDownloader.TiledCacheLayerInfo? = cd.createCacheLayer(
                requireContext(),
                data,
                cbCache.isChecked,
                cbOverlay.isChecked,
                bbox
            )

            info?.let {
                val msg = getString(StringIds2.layer_added_msg, info.name)
                BaseMapActivity2.dispatch(
                    BaseMapActivity2.LayerState(
                        it.id, it.isOverlay, getString(StringIds2.new_layer),
                        msg, bbox
                    )
                )
                Toast.makeText(ctx, StringIds2.layer_saved, Toast.LENGTH_SHORT).show()
                return true
            }
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the menu callbacks below would not run for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Item ids 2 (suggestions) and 3 (save) must match the checks in onOptionsItemSelected and
        // onPrepareOptionsMenu.
        menu.add(Menu.NONE, 2, Menu.NONE, StringIds2.suggestions)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(Menu.NONE, 3, Menu.NONE, StringIds2.save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2 -> {
                onSuggestClicked()
                return true
            }

            3 -> {
                val success = saveCacheLayer()
                // The host activity is closed only after a successful save; on failure the user
                // stays on the form.
                if (success) {
                    activity?.finish()
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val saveMenuItem = menu.findItem(3)
        // Save stays hidden until a config exists and the last tile test passed.
        saveMenuItem?.isVisible = data != null && testSuccessful
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewgroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = layoutInflater.inflate(ResourceIds.add_tiled_online_layer, viewgroup, false)

        scrollView = root.findViewById(AppResourceIds.scroll_view)

        etBaseUrl = root.findViewById(AppResourceIds.et_base_url)
        etUrlSuffix = root.findViewById(AppResourceIds.et_url_suffix)
        etLayerName = root.findViewById(AppResourceIds.et_layer_name)
        etLocalCache = root.findViewById(AppResourceIds.et_local_cache)
        // Every change of the layer name overwrites the local cache field with the cleaned name,
        // including the change onActionSelected makes, so a hand-typed cache name is lost when the
        // name changes.
        etLayerName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val name = s.toString().trim()
                val cachePrefix =
                    sanitizeLayerName(name)
                etLocalCache.setText(cachePrefix)
            }
        })
        etMinZoom = root.findViewById(AppResourceIds.et_min_zoom)
        etMaxZoom = root.findViewById(AppResourceIds.et_max_zoom)
        spUrlScheme = root.findViewById(AppResourceIds.sp_url_scheme)
        spImgExt = root.findViewById(AppResourceIds.sp_img_ext)
        cbOverlay = root.findViewById(AppResourceIds.cb_overlay)

        cbCache = root.findViewById(AppResourceIds.cb_cache)
        // Set before the listener is attached, so the default state does not trigger the caching
        // warning.
        cbCache.isChecked = true
        cbCache.setOnCheckedChangeListener { buttonView, isChecked ->
            onCacheToggled(
                buttonView,
                isChecked
            )
        }

        btTest = root.findViewById(AppResourceIds.bt_test)
        btTest.setOnClickListener { v -> onTestClicked(v) }

        tvBBox = root.findViewById<TextView>(AppResourceIds.tv_bbox)
        tvBBox.setOnClickListener { v -> onBBoxClicked(v) }
        mapViewRoot = root.findViewById(AppResourceIds.map_view_root)

        // The preview must be declared in the layout under map_preview_fragment; any other
        // fragment there fails this cast. It is kept so onPostExecute can start the map.
        val mapPreviewFragment =
            childFragmentManager.findFragmentById(AppResourceIds.map_preview_fragment) as TileMapPreviewFragment
        mapPreviewFragment.title = mapPreviewFragment.getString(StringIds2.preview)
        mapPreviewFragment.showControls = false
        mapPreviewFragment.setInteractive(true)
        this.mapPreviewFragment = mapPreviewFragment

        return root
    }

    /**
     * Both are intentionally empty; the dialogs' outcomes are handled in onDialogResult.
     */
    override fun onConfirm(actionCode: Int) {}

    override fun onCancel(actionCode: Int) {}

    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        when (actionCode) {
            // Request code 23 comes from the caching warning and sets the cache box checked again.
            23 -> {
                cbCache.isChecked = true
            }

            24 -> {
                // Request code 24 comes from the terms dialog; without a selected layer or link
                // nothing is opened.
                val sl = selectedLayer ?: return
                val href = sl.termsOfUseHref ?: return

                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(href))
                startActivity(intent)
            }

            25 -> {
                // Request code 25 comes from the test dialogs, whose returnData carries the tested
                // URL under "url". A failure to start the browser, such as no app handling the
                // link, is shown as a toast.
                try {
                    returnData?.getStringExtra("url")?.apply {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(this))
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDialogClosed(actionCode: Int, returnData: Intent?) {}

    // === Test the URL in a background thread, do not block UI thread ===
    inner class LayerPreviewTask(
        activity: FragmentActivity,
        private val owner: TiledOnlineLayerFragment,
        private val minZoom: Int,
        private val maxZoom: Int
    ) : ProgressTask<Void?, Void, TileFetchResult?>(activity) {

        /**
         * Brings the preview, at the bottom of the form, into view.
         */
        private fun scrollDown() {
            owner.scrollView.fullScroll(View.FOCUS_DOWN)
        }

        override fun doInBackground(vararg params: Void?): TileFetchResult { //background thread tasks

            var connChkUrl: String? = null // URL we are trying to connect to - passed into decoration of Exception
            var urlConn: HttpURLConnection? = null
            try {
                // Build the URL for test connection to the server, chose a tile with details
                // as close as possible to the part of the world where we put the center of the map
                val checkUrl: String? = owner.buildTestUrl(owner.data, minZoom, maxZoom)
                connChkUrl = checkUrl

                if (checkUrl != null) {
                    // For an HTTP error status, getInputStream throws, so such responses usually
                    // come back through the catch as exception results that still carry the URL.
                    val conn = URL(checkUrl).openConnection() as HttpURLConnection
                    urlConn = conn

                    val responseMsg: String? = conn.responseMessage
                    // A null bitmap means the body was not a decodable image; the bitmap is
                    // recycled at once because only its validity is needed.
                    val bmp = BitmapFactory.decodeStream(conn.inputStream)
                    val tileRead = bmp != null
                    bmp?.recycle()

                    val respCode = conn.responseCode

                    // wrap all details of the test result into an object
                    return TileFetchResult(
                        checkUrl,
                        responseMsg!!,
                        respCode,
                        tileRead
                    )
                }

                return TileFetchResult("URL is null!!!")
            } catch (e: Exception) {
                // If the URL was never built, the exception text takes its place, so the dialog
                // still shows something and usually offers no browser button.
                val checkUrlUsed = connChkUrl ?: e.localizedMessage ?: e.toString()

                return TileFetchResult(checkUrlUsed, e)
            } finally {
                // Runs on every path, including exceptions, so the connection is released once the
                // result is built.
                if (urlConn != null) {
                    urlConn.disconnect()
                }
            }
        }

        override fun onPostExecute(result: TileFetchResult?) { // UI thread tasks
            super<ProgressTask>.onPostExecute(result)

            // Reset first, so every path below that does not explicitly pass leaves the test
            // marked as failed.
            owner.testSuccessful = false

            if (result != null) {
                val exception = result.exception

                if (exception == null) { // no exception occurred while connecting
                    try {
                        // Accepted statuses: anything from 0 to 399, plus 403. So 200 and 304 go
                        // on to the tile check, while 404 or 500 open the status dialog. A code of
                        // -1 means no valid HTTP answer.
                        if (result.responseCode != -1 && (result.responseCode < 400 || result.responseCode == 403)) {
                            // we got some kind of answer from the server
                            if (result.isTileValid) {
                                owner.mapViewRoot.setVisibility(View.VISIBLE)
                                // The preview opens at the config's min zoom but never below 1, so
                                // a min zoom of 0 previews at 1.
                                val previewZoom = max(1, owner.data!!.minZoomLevel)
                                owner.mapPreviewFragment.initMap(
                                    owner.activity!!,
                                    TileMapPreviewFragment.MapPreviewConfig(
                                        owner.data!!,
                                        0.0,
                                        0.0,
                                        previewZoom,
                                        false,
                                        true,
                                        true
                                    )
                                )
                                val activity = owner.activity as AddTiledOnlineLayerFragmentActivity
                                activity.markLayerValid()

                                // Posted so the scroll runs after the preview has become visible
                                // and been laid out.
                                owner.scrollView.post { scrollDown() }
                                owner.testSuccessful = true
                            } else {
                                // failed, show some information about what happened
                                val cd = ConfirmDialog()
                                // The message repeats the tested URL, and the returnData intent
                                // lets onDialogResult (code 25) open it in a browser.
                                val msg =
                                    StringBuilder(getString2(StringIds2.tile_not_valid))
                                        .append("\n")
                                        .append(result.checkedUrl)
                                        .toString()

                                val args = Bundle()
                                args.putString(
                                    "title",
                                    getString2(StringIds2.tile_not_valid)
                                )
                                args.putString("msg", msg)
                                args.putString(
                                    "bt.pos.txt",
                                    getString2(StringIds2.open_in_browser)
                                )
                                args.putInt("action", 25)
                                val data = Intent()
                                data.putExtra("url", result.checkedUrl)
                                args.putParcelable("returnData", data)
                                cd.arguments = args

                                cd.setTargetFragment(owner, 25)
                                DialogHelper.showDialogInActivity(owner.activity, cd)
                            }
                        } else {
                            // the server answered with an error status, show us what happened
                            val cd = ConfirmDialog()

                            val args = Bundle()
                            args.putString(
                                "title",
                                getString2(CommonStrings.error)
                            )

                            // Example message: "Status code: 500", followed on a new line by the
                            // server's reason text when there is one.
                            val sb = StringBuilder("Status code: ")
                            sb.append(java.lang.Integer.toString(result.responseCode))

                            val msgStr = result.responseMessage
                            if (msgStr == null) {
                                args.putString("msg", sb.toString())
                            } else {
                                sb.append("\n").append(msgStr)
                                args.putString("msg", sb.toString())
                            }

                            // The browser button is offered only for http or https URLs; otherwise
                            // the positive button is hidden and no target fragment is set.
                            if (owner.startsWithHttp(result.checkedUrl)) {
                                args.putString(
                                    "bt.pos.txt",
                                    getString2(StringIds2.open_in_browser)
                                )
                                args.putInt("action", 25)
                                val data = Intent()
                                data.putExtra("url", result.checkedUrl)
                                args.putParcelable("returnData", data)
                                cd.setTargetFragment(owner, 25)
                            } else {
                                args.putBoolean("bt.pos.visible", false)
                            }

                            cd.arguments = args
                            DialogHelper.showDialogInActivity(owner.activity, cd)
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                } else {
                    // the connection failed with an exception, show us what happened
                    val errorDialog = ConfirmDialog()
                    val args = Bundle()
                    args.putString(
                        "title",
                        getString2(CommonStrings.error)
                    )

                    val msg = StringBuilder()
                    // The message is the exception text, if any, followed by the checked URL or
                    // the fallback text from doInBackground.
                    if (exception.localizedMessage != null) {
                        msg.append(exception.localizedMessage).append("\n")
                    }

                    args.putString("msg", msg.append(result.checkedUrl).toString())
                    if (owner.startsWithHttp(result.checkedUrl)) {
                        args.putString(
                            "bt.pos.txt",
                            getString2(StringIds2.open_in_browser)
                        )
                        args.putInt("action", 25)
                        val data = Intent()
                        data.putExtra("url", result.checkedUrl)
                        args.putParcelable("returnData", data)
                        errorDialog.setTargetFragment(owner, 25)
                    } else {
                        args.putBoolean("bt.pos.visible", false)
                    }
                    errorDialog.arguments = args
                    DialogHelper.showDialogInActivity(owner.activity, errorDialog)

                    owner.testSuccessful = false // can not be successful if something went wrong
                }

                // Test is over, update the state of the test button
                owner.btTest.setSelected(owner.testSuccessful)
            }
        }

        override fun onPreExecute() {
            super<ProgressTask>.onPreExecute()

            // Writes the base URL from the config back into the field, or an empty text when the
            // config or its URL is null.
            owner.etBaseUrl.setText(if (owner.data?.baseUrl != null) owner.data?.baseUrl else "")
        }
    }

    companion object
}

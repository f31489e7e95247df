/*
 * Lets the user pick a tile layer from online suggestions while a two-page pager shows the URL
 * wizard and the cache-creation page. The overflow suggestions item, visible only on the first
 * page, reuses suggestions cached in the activity-scoped TileLayerViewModel or otherwise downloads
 * them. A download shows a tagged progress dialog and parses the JSON "result" array into
 * LayerSuggestion objects. It then stores them in the view model and opens a choice dialog of
 * their names.
 */
package app.layer

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.dialog2.ChoiceDialogFragment
import app.dialog2.ConfirmDialog
import app.geo.ConnectivityHelper
import app.geo.DialogHelper
import app.geo.JsonHelper
import app.geo.Logger
import app.routes.CacheDownloader
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.ui.ProgressDialogFragment
import org.json.JSONException
import theme.CommonStrings

@StabilityInferred(parameters = 0)
class LayerSearchFragment : BaseTileFragment<LayerSearchFragment.LayerPagerAdapter>() {

    /**
     * Scoped to the activity, so this fragment and the pager's pages share the same suggestions
     * and layer settings.
     */
    private val viewModel: TileLayerViewModel by activityViewModels()

    /**
     * Null means nothing has been fetched yet; an empty but non-null list is shown as is, without
     * a new request.
     */
    private fun showLayersOrLoad() {
        val sugs = viewModel.suggestions
        if (sugs == null) fetchLayers() else showLayerChooser(sugs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(Menu.NONE, MENU_SUGGEST_LAYER, Menu.NONE, StringIds2.layer_suggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The suggestions item appears only while page 0, the URL wizard, is selected.
        menu.findItem(MENU_SUGGEST_LAYER)?.isVisible = getViewPager().currentItem == 0
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_SUGGEST_LAYER -> {
            showLayersOrLoad()
            true
        }

        MENU_SHOW_CONFIG -> {
            DialogHelper.showDialog(this, ConfirmDialog().apply {
                arguments = bundleOf("msg" to  viewModel.toString())
            })
            true
        }

        MENU_TESTING -> {
            viewModel.baseUrl = "Test, 123"
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    private fun removeProgressFragment() {
        val mgr = childFragmentManager

        // Does nothing if no dialog with the tag is attached, so calling it twice is harmless.
        mgr.findFragmentByTag(TAG_PROGRESS)?.let {
            mgr.beginTransaction().remove(it).commit()
        }
    }

    private fun fetchLayers() {
        // A detached fragment has no context, so the request is skipped silently.
        val ctx = context ?: return

        if (!ConnectivityHelper.isOnline(ctx)) {
            Toast.makeText(ctx, CommonStrings.offline_msg, Toast.LENGTH_LONG).show()
            return
        }

        showProgress()

        // The progress dialog is removed before parsing, so it also goes away when parsing fails.
        ElevationApi.requestAsync(ctx, ElevationApi.getSearchUrl(ctx)!!, { response ->
            removeProgressFragment()

            // Any missing required key throws JSONException, which discards the whole list and
            // only shows a toast; suggestions stay null, so the next menu tap fetches again.
            val resultList = ArrayList<TiledOnlineLayerFragment.LayerSuggestion>()
            try {
                val result = response.getJSONArray("result")
                for (i in 0 until result.length()) {
                    val jo = result.getJSONObject(i)
                    resultList += TiledOnlineLayerFragment.LayerSuggestion().apply {
                        name = jo.getString("name")
                        baseUrl = jo.getString("baseUrl")
                        // An entry without "urlSuffix" gets an empty suffix, and one without
                        // "minz" gets minZoom 0; "name", "baseUrl", "cachingAllowed", "imgExt" and
                        // "urlScheme" are required.
                        urlSuffix = if (jo.has("urlSuffix")) jo.getString("urlSuffix") else ""
                        isCachingAllowed = jo.getBoolean("cachingAllowed")
                        minZoom = if (jo.has("minz")) jo.getInt("minz") else 0
                        maxZoom = JsonHelper.getFirstInt(jo, "maxz", "maxZoomLevel")
                        imgExt = jo.getString("imgExt")
                        termsOfUseHref = if (jo.has("termsOfUseHref")) jo.getString("termsOfUseHref") else null
                        setUrlScheme(jo.getString("urlScheme"))
                    }
                }
                showLayerChooser(resultList)
            } catch (e: JSONException) {
                Logger.logError(e)
                Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }, object : ErrorCallback {
            override fun onError(errorCode: ErrorCallback.ErrorCode, msg: String?) {
                removeProgressFragment()

                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showProgress() {
        val pgr = ProgressDialogFragment().apply {
            arguments = bundleOf(
                    "prg_ind" to true,
                    "msg" to this@LayerSearchFragment.getString(CommonStrings.progress_msg)
            )
        }
        DialogHelper.showDialogTagged(childFragmentManager, pgr, true, TAG_PROGRESS)
    }

    private fun showLayerChooser(sugs: ArrayList<TiledOnlineLayerFragment.LayerSuggestion>) {
        // Caching the list here lets later menu taps skip the network request.
        viewModel.suggestions = sugs

        val choiceDialog = ChoiceDialogFragment().apply {
            arguments = bundleOf(
                    "action" to 1,
                    "slct.arr" to sugs.mapNotNull { it.name }.toTypedArray()
            )
        }
        DialogHelper.showDialog(this@LayerSearchFragment, choiceDialog)
    }

    override fun createAdapter(fragment: Fragment): LayerPagerAdapter {
        return LayerPagerAdapter(fragment)
    }

    protected override fun getTabConfig(): CacheDownloader.LayerInfo? = null

    /**
     * Position 0 creates TileCacheUrlWizardFragment and every other position a
     * CacheCreateFragment; each created page is registered under its position.
     */
    class LayerPagerAdapter(f: Fragment) : RegisteringPagerAdapter(f) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            val fragment = when (position) {
                0 -> TileCacheUrlWizardFragment()
                else -> {
                    CacheCreateFragment()
                }
            }
            registerFragment(position, fragment)

            return fragment
        }
    }

    companion object {
        /**
         * Item ids shared by menu creation and onOptionsItemSelected; they must stay distinct.
         */
        private const val MENU_SUGGEST_LAYER = 1
        private const val MENU_SHOW_CONFIG = 4
        private const val MENU_TESTING = 3

        /**
         * Used both to add the progress dialog and to find it again for removal.
         */
        private const val TAG_PROGRESS = "pgrFrag"
    }
}

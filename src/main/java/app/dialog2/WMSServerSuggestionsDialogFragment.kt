/*
 * Lists suggested WMS servers fetched as JSON and shows the details of the chosen one.
 * onCreateView wires the views, sets up a map preview and starts loadServers. loadServers runs
 * fetchServers on the IO dispatcher, then on the main thread either fills the ListView or shows
 * the error in a Snackbar. The ViewSwitcher shows the list as child 0 and the details as child 1;
 * tapping a row fills the details and switches to child 1. The floating button hands the selected
 * server's URL to the activity.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import app.geo.RequestQueue
import app.routes.CacheDownloader
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.RegionNames
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ViewIds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sensors.BoundingBox
import theme.CommonStrings

class WMSServerSuggestionsDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    private lateinit var listView: ListView

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCRS: TextView
    private lateinit var tvFormats: TextView

    private lateinit var map: TileMapPreviewFragment

    /**
     * Set by onItemClick and read by the floating button; it stays null until a row is tapped, and
     * until then the button does nothing.
     */
    private var selectedServer: WMSServerInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Removes the dialog title bar; requestFeature has to run before the window content is
        // added, which is why it comes first here.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(LayoutIds.dlg_wms_server_suggestions, container, false)
        listView = view.findViewById(ViewIds.listview)
        viewSwitcher = view.findViewById(ViewIds.view_switcher)

        view.findViewById<ImageView>(ViewIds.iv_back).setOnClickListener {
            viewSwitcher.displayedChild = 0
        }

        tvTitle = view.findViewById(ViewIds.tv_title)
        tvAbstract = view.findViewById(ViewIds.tv_abstract)
        tvCRS = view.findViewById(ViewIds.tv_crs)
        tvFormats = view.findViewById(ViewIds.tv_formats)

        view.findViewById<FloatingActionButton>(ViewIds.fab).setOnClickListener {
            // Nothing happens when no server is selected, when its URL is null, or when the
            // activity does not implement AlertWebViewDialogFragment.WebViewClickListener. The
            // dialog is dismissed only after the link has been delivered.
            selectedServer?.url?.let { url ->
                (activity as? AlertWebViewDialogFragment.WebViewClickListener)?.let {
                    it.onLinkClicked(url)
                    dialog?.dismiss()
                }
            }
        }

        // The hard cast throws if no TileMapPreviewFragment is found under map_preview.
        map = childFragmentManager.findFragmentById(ViewIds.map_preview) as TileMapPreviewFragment
        val ctx = requireContext()
        // The !! throws if createLayer returns null. The preview starts at 0,0 at the layer's
        // minimum zoom, with buttons, clicks, scale bar and zoom controls turned off, so it only
        // displays the map.
        val tmpLayer = CacheDownloader.getInstance(ctx).createLayer(ctx, -1L, true, null)
        val cfg = TileMapPreviewFragment.MapPreviewConfig(
            tmpLayer!!, 0.0, 0.0, tmpLayer.minZoomLevel, showRoundButtons = false,
            isClickable = false, isLongClickable = false
        )
        cfg.setShowScaleBar(false)
        cfg.setShowZoomControls(false)
        map.initMap(ctx, cfg)

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this

        loadServers()
        return view
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val server = listView.getItemAtPosition(position) as WMSServerInfo
        selectedServer = server
        tvTitle.text = server.title
        tvAbstract.text = server.abstract
        tvCRS.text = server.crs
        tvFormats.text = server.formats
        // When bbox is null, the preview keeps its previous position.
        server.bbox?.let { bbox ->
            map.zoomToBoundingBox(BoundingBox.parse(bbox))
        }
        viewSwitcher.displayedChild = 1
    }

    /**
     * Holds one server entry. fetchServers fills each nullable field from the JSON key of the same
     * name, except url, which comes from gcurl.
     */
    class WMSServerInfo {
        /**
         * The region ID
         */
        var region: String? = null

        var area: String? = null

        /**
         *  Getcapabilities URL
         */
        var url: String? = null

        /**
         * Server title
         */
        var title: String? = null

        /**
         * Server description
         */
        var abstract: String? = null

        /**
         * Supported CRS'.
         */
        var crs: String? = null

        /**
         * The bounding box.
         */
        var bbox: String? = null

        /**
         * The supported image formats.
         */
        var formats: String? = null

        override fun toString(): String {
            return title ?: ""
        }
    }

    class WMSServerListAdapter(context: Context, private val inflater: LayoutInflater, items: ArrayList<WMSServerInfo>) : ArrayAdapter<WMSServerInfo>(context, LayoutIds.wms_server_list_item, items) {

        /**
         * Reuses the recycled row when one is given and reads its ViewHolder from the view tag, so
         * the findViewById lookups run only once per row view.
         */
        override fun getView(i: Int, v: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            if (v == null) {
                view = inflater.inflate(LayoutIds.wms_server_list_item, parent, false)
                holder = ViewHolder()

                holder.tvAreaAndRegion = view.findViewById(ViewIds.tv_area_and_region)
                holder.tvTitle = view.findViewById(ViewIds.tv_title)

                view.tag = holder
            } else {
                view = v
                holder = view.tag as ViewHolder
            }
            val item = getItem(i)
            if (item != null) {
                // The row text is the region name, with ", area" appended when area is set; for
                // example, region name R and area A give "R, A".
                holder.tvAreaAndRegion.text =
                    StringBuilder(RegionNames.getRegionName(item.region)).apply {
                        item.area?.let {
                            append(", ")
                            append(it)
                        }
                    }.toString()
                holder.tvTitle.text = item.title
            }
            return view
        }

        private class ViewHolder {
            lateinit var tvAreaAndRegion: TextView
            lateinit var tvTitle: TextView
        }
    }

    /**
     * Returns null for an absent key instead of letting getString throw a JSONException.
     */
    private fun getJsonString(json: JSONObject, name: String): String? {
        return if (json.has(name)) json.getString(name) else null
    }

    /**
     * servers is null only on failure, and then error holds the exception; a response with no
     * content gives an empty list instead.
     */
    private class ServerListResult(val servers: ArrayList<WMSServerInfo>?) {
        var error: Throwable? = null
    }

    /**
     * Reads the response as JSON holding a wmsindex array, where each element is an object that
     * wraps a server object. A null response body yields an empty list.
     */
    private fun fetchServers(): ServerListResult {
        return try {
            val url = ElevationApi.getUploadUrl(requireContext())
            val json = RequestQueue().fetch(url).content
            val items = ArrayList<WMSServerInfo>()
            json?.let {
                val list = JSONObject(it).getJSONArray("wmsindex")
                for (i in 0 until list.length()) {
                    // Null entries are skipped. Any other entry that is not shaped as an object
                    // holding a server object throws, and the whole fetch then ends in the catch.
                    if (list.isNull(i)) continue
                    val server = (list.get(i) as JSONObject).get("server") as JSONObject
                    // Entries whose title is null or blank are dropped after parsing.
                    WMSServerInfo().apply {
                        this.url = getJsonString(server, "gcurl")
                        region = getJsonString(server, "region")
                        area = getJsonString(server, "area")
                        title = getJsonString(server, "title")
                        abstract = getJsonString(server, "abstract")
                        crs = getJsonString(server, "crs")
                        bbox = getJsonString(server, "bbox")
                        formats = getJsonString(server, "formats")
                    }.takeIf { !it.title.isNullOrBlank() }?.let { items += it }
                }
            }
            ServerListResult(items)
        } catch (e: Exception) {
            Logger.report(e)
            // Any network or parse exception is logged and turned into a result with null servers,
            // so the UI shows a message instead of a list.
            ServerListResult(null).apply { error = e }
        }
    }

    private fun loadServers() {
        // This new scope is not tied to the fragment, so closing the dialog does not cancel the
        // fetch.
        CoroutineScope(Dispatchers.IO).launch {
            val result = fetchServers()

            withContext(Dispatchers.Main) {
                // Skips the update when the fragment was removed or its view was destroyed during
                // the fetch, because listView and requireContext would then fail.
                if (!isAdded || view == null) return@withContext
                result.servers?.let {
                    val adapter = WMSServerListAdapter(requireContext(), layoutInflater, it)
                    listView.adapter = adapter
                } ?: run {
                    // Falls back to the generic error_occurred string when the exception has no
                    // message.
                    val msg = result.error?.message ?: getString(CommonStrings.error_occurred)
                    Snackbar.make(viewSwitcher, msg, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }
}

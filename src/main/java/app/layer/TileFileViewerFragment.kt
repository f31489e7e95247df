package app.layer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.layer.TileFileViewerFragment.TilesMetaPagerAdapter
import app.routes.CacheDownloader
import com.miberen.mapapp.BaseMapActivity2
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.OobTileLayer
import com.miberen.mapapp.R
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileResultHolder
import com.miberen.mapapp.TileSourceLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.Logger
import app.geo.UnitConverter
import res.AppStrings
import sensors.BoundingBox
import theme.CommonStrings
import u.TileSourceMetadata
import java.io.File

/**
 * Hosts a two-page pager for one tile file: a page that reads and shows the file's metadata, and a
 * map preview of it. The pages share the file and the loaded metadata through the companion object
 * rather than through arguments.
 */
class TileFileViewerFragment : BaseTileFragment<TilesMetaPagerAdapter>() {

    companion object {
        /**
         * Set in onCreate from the "fPath" argument and read by both pages; it is null until a
         * fragment with that argument has been created.
         */
        var file: File? = null
        /**
         * Filled only by FileInfoFragment.loadContent after the metadata read succeeded and the
         * format is not pbf; the preview page shows nothing while it is null.
         */
        var tileSource: TileSourceMetadata? = null
    }

    override fun createAdapter(fragment: Fragment): TilesMetaPagerAdapter = TilesMetaPagerAdapter(fragment)

    /**
     * No overlay options are supplied for this viewer, so the base fragment gets null here.
     */
    override fun getOverlayOptions(): CacheDownloader.LayerInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("fPath")?.let {
            file = File(it)
            // Cleared only on a fresh start, so a fragment recreated with saved state keeps the
            // metadata already loaded for the preview page.
            if (savedInstanceState == null) tileSource = null
        }
    }

    class TilesMetaPagerAdapter(fragment: Fragment) : RegisteringPagerAdapter(fragment) {

        override fun createFragment(position: Int): Fragment {
            // Position 1 is the map preview; any other position, in practice 0 given the item
            // count of 2, is the metadata page.
            val fragment = if (position == 1) MapPreviewFragment() else FileInfoFragment()
            registerFragment(position, fragment)
            return fragment
        }

        override fun getItemCount(): Int = 2
    }

    class FileInfoFragment : LoadableFragment() {

        private lateinit var tvFilePath: TextView
        private lateinit var tvFileSize: TextView
        private lateinit var tvMetaName: TextView
        private lateinit var tvMetaType: TextView
        private lateinit var tvMetaDesc: TextView
        private lateinit var tvMetaVersion: TextView
        private lateinit var tvMetaFormat: TextView
        private lateinit var tvMetaZoom: TextView
        private lateinit var tvTileSize: TextView
        private lateinit var tvMetaBounds: TextView
        private lateinit var tvMetaBBox: TextView
        private lateinit var errorContainer: View
        private lateinit var tvError: TextView

        /**
         * Once true, it stays true for this instance, and loadContent then returns early without
         * checking the file or the metadata.
         */
        private var errorVisible = false

        /**
         * Holds the running load so that a new load, or destroying the view, can cancel it.
         */
        private var loadScope: CoroutineScope? = null

        private lateinit var coordStringProvider: CoordinateFormatter

        /**
         * Local copy of the read result; it shadows the companion field of the same name until
         * loadContent publishes it.
         */
        private var tileSource: TileSourceMetadata? = null

        private fun showError(msg: String) {
            tvError.text = msg
            errorContainer.visibility = View.VISIBLE
            errorVisible = true
        }

        private fun showException(exception: Throwable) {
            // Falls back from the localized message to the plain message, then to the generic
            // error text when the exception carries neither.
            showError(exception.localizedMessage ?: exception.message ?: getString(CommonStrings.general_error))
        }

        override fun loadContent(cb: (WizardState) -> Unit) {
            if (errorVisible) {
                cb(WizardState(true, false, true))
            } else {
                val f = file
                val ts = tileSource
                when {
                    f != null && ts != null -> {
                        // Case-insensitive match on the end of the format, so "pbf" and "PBF" are
                        // both rejected, while a null format passes through to the raster branch.
                        if (ts.format?.endsWith("pbf", true) == true) {
                            showError("Currently VectorTiles are not supported")
                            cb(WizardState(false))
                        } else {
                            // Publishing here is what lets MapPreviewFragment, which reads the
                            // companion field, build its preview.
                            TileFileViewerFragment.tileSource = ts

                            cb(WizardState(true))
                        }
                    }
                    else -> {
                        showError(getString(CommonStrings.general_error))
                        cb(WizardState(false))
                    }
                }
            }
        }

        override fun startLoading() {
            // Without a file path there is nothing to read, so the views keep their layout
            // defaults.
            val f = file ?: return
            val scope = CoroutineScope(Dispatchers.Main)
            // Cancel any earlier load before replacing it, so two reads cannot both write into the
            // same views.
            loadScope?.cancel()
            loadScope = scope
            scope.launch {

                var error: Exception? = null

                // The metadata is read off the main thread; a failure is logged, kept in error,
                // and turned into a null result instead of being thrown.
                val mbTilesMetaData = withContext(Dispatchers.IO) {
                    try {
                        TileSourceMetadata(f)
                    } catch (e: Exception) {
                        Logger.logException(e)
                        error = e
                        null
                    }
                }
                tileSource = mbTilesMetaData

                withContext(Dispatchers.Main) {
                    val ctx = requireContext()

                    tvFilePath.text = f.absolutePath
                    // Size is formatted from f.length(), read at display time.
                    tvFileSize.text = UnitConverter.formatByteCount(ctx, f.length())

                    val ts = tileSource
                    if (ts != null) {
                        tvMetaName.text = ts.name
                        tvMetaType.text = ts.type
                        tvMetaDesc.text = ts.description
                        tvMetaVersion.text = ts.version
                        tvMetaFormat.text = ts.format
                        // Shown as a range, for example minZoom 0 and maxZoom 14 give "0 - 14".
                        tvMetaZoom.text = "${ts.minZoom} - ${ts.maxZoom}"
                        tvTileSize.text = "${ts.tileSize} x ${ts.tileSize}"
                        tvMetaBounds.text = ts.bounds
                        // Uses the file's own bounding box when present, otherwise the default
                        // bounding box from the metadata.
                        val bbox = ts.bbox ?: ts.defaultBbox
                        tvMetaBBox.text = coordStringProvider.formatBounds(bbox, null)
                    } else {
                        val err = error
                        // A null result with no stored exception shows no error here; loadContent
                        // later reports the generic error in that case.
                        if (err != null) showException(err)
                    }
                }

            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Created in onCreate so that it exists before startLoading formats the bounding box.
            coordStringProvider = CoordFormatFactory.createFromDefaultPrefs(requireContext())
        }

        override fun onDestroyView() {
            loadScope?.cancel()
            loadScope = null
            super.onDestroyView()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.mbtiles_meta, container, false)

            tvFilePath = view.findViewById(R.id.filePathTV)
            tvFileSize = view.findViewById(R.id.fileSizeTV)
            tvMetaName = view.findViewById(R.id.tv_name)
            tvMetaType = view.findViewById(R.id.tv_type)
            tvMetaDesc = view.findViewById(R.id.tv_desc)
            tvMetaVersion = view.findViewById(R.id.tv_version)
            tvMetaFormat = view.findViewById(R.id.tv_format)
            tvMetaZoom = view.findViewById(R.id.tv_minmaxzoom)
            tvTileSize = view.findViewById(R.id.tileSizeTV)
            tvMetaBounds = view.findViewById(R.id.tv_bounds)
            tvMetaBBox = view.findViewById(R.id.tv_bbox)
            tvError = view.findViewById(R.id.tvError)
            errorContainer = view.findViewById(R.id.error_container)

            // Loading starts only after every view above is bound, because the coroutine writes
            // into them.
            startLoading()

            return view
        }
    }

    /**
     * A map-preview
     */
    class MapPreviewFragment : LayoutFragment() {

        override val titleId: Int
            get() = StringIds2.preview

        override fun loadContent(cb: (WizardState) -> Unit) {
            val f = file
            val ts = tileSource

            if (f != null && ts != null) {

                val ctx = requireContext()

                // The layer info is built from the file, its name and the metadata, and it is sent
                // to the map activity only when one could be created.
                val cacheDownloader = CacheDownloader.instance.get(ctx)
                val tsName = ts.name ?: ctx.getString(AppStrings.unnamed)
                val li = cacheDownloader.createLayerInfo(f, tsName, ts)
                if (li != null) {
                    BaseMapActivity2.dispatch(BaseMapActivity2.LayerState.create(ctx, li))
                }

                // The callback is made even when no layer info was created.
                cb(WizardState(true, false, true))
            } else {
                cb(WizardState(false))
            }
        }

        override fun startLoading() {
            val f = file
            val ts = tileSource

            if (f != null && ts != null) {

                val ctx = requireContext()

                // The tile loader is used both to check the file and as the tile provider of the
                // preview map.
                val tileInfoProvider: TileSourceLoader = MBTilesTCInfo()
                val tsName = ts.name ?: ctx.getString(AppStrings.unnamed)
                // The fallback chain ends at the world box, so a center can always be computed
                // even when the file has no bounds.
                val bbox = ts.bbox ?: ts.defaultBbox ?: BoundingBox.world()
                val oti = OobTileLayer.OobTileInfo(f.absolutePath, ts.defaultBbox, tsName, null, ts.minZoom, ts.maxZoom, ts.tileSize)

                val trh = TileResultHolder()
                tileInfoProvider.load(ctx, oti, trh)

                // The map is set up only when loading left no errors in the holder; otherwise the
                // preview stays empty.
                if (!trh.hasErrors()) {
                    val bCenter = bbox.getCenter()

                    // The preview is centered on the box center and opens at the file's lowest
                    // zoom level.
                    val cfg = TileMapPreviewFragment.MapPreviewConfig(tileInfoProvider, bCenter.lat, bCenter.lon, ts.minZoom, true, true, true)
                    cfg.attachTo(this)
                    mapFragment.initMap(ctx, cfg)
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.fragment_mbtiles_map_preview, container, false)

            val fm = childFragmentManager
            // The map fragment is declared in the inflated layout, so it is looked up through the
            // child fragment manager, and the preview is made non-interactive.
            mapFragment = fm.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment
            mapFragment.setInteractive(false)
            return view
        }
    }
}

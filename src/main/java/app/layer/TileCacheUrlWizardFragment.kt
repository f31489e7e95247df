/*
 * Runs one wizard step in which the user types a tile server base URL, then checks it by
 * downloading one test tile and decoding it as a bitmap. validate starts that check through
 * applyTileCacheInfo while the view model is not yet enabled. The request runs on the IO
 * dispatcher, and its result is handled back in the fragment's lifecycle scope. A failure opens a
 * ConfirmDialog configured through a Bundle, while success shows a map preview of the tested layer
 * and a zoom range seekbar. The seekbar callbacks and applyZoomSegment then write the chosen zoom
 * bounds into the shared activity view model.
 */
package app.layer

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.databinding.MapOverlayBinding
import app.dialog2.ConfirmDialog
import app.geo.FieldValidator
import app.geo.DialogHelper
import app.geo.Logger
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import theme.CommonStrings

/**
 * Must be hosted as a child of an AbstractAddMapWizardFragment, because both the keyboard action
 * and the success path cast parentFragment to that type.
 */
class TileCacheUrlWizardFragment : LayoutFragment(), SegmentsSeekbar.SeekbarChangeListener {

    private var selected = false

    /**
     * Switches to CommonStrings.W only after a successful tile check has set enabled to true and
     * busy to false.
     */
    override val title: Int
        get() = if (!viewModel.busy && viewModel.enabled) CommonStrings.W else StringIds2.V

    /**
     * The finish button shows only until a tile check succeeds, since success sets enabled to
     * true.
     */
    override fun hasFinishButton() = !viewModel.enabled

    override fun onTrackingStopped() {}

    /**
     * With a URL entered and no successful check yet, the answer waits for the asynchronous tile
     * test; the step is valid only if busy is false by then, and this path never allows finishing.
     * Otherwise, including after a successful check, the display name is derived from the URL and
     * validity is just whether the field is filled.
     */
    override fun validate(cb: (LoadableFragment.WizardState) -> Unit) {
        val hasUrl = hasBaseUrl()

        if (hasUrl && !viewModel.enabled) {
            applyTileCacheInfo() {
                cb(LoadableFragment.WizardState(!viewModel.busy, canFinish = false))
            }
        } else {
            viewModel.deriveNameFromBaseUrl()
            cb(LoadableFragment.WizardState(hasUrl))
        }
    }

    override fun isSelected() = selected

    /**
     * Scoped to the host activity, so the busy, enabled and zoom values outlive this fragment's
     * view.
     */
    private val viewModel: TileLayerViewModel by activityViewModels()
    private lateinit var baseUrlEdit: EditText
    private lateinit var zoomIndicatorView: SegmentsSeekbarTouchIndicatorView
    private lateinit var zoomContainerView: View
    private lateinit var zoomSeekbar: SegmentsSeekbar
    private lateinit var mapViewRoot: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = MapOverlayBinding.inflate(inflater, container, false)
        val root = binding.root
        binding.viewModel = viewModel

        baseUrlEdit = root.findViewById(AppResourceIds.U1)
        // The keyboard's Go action asks the parent wizard to complete the step; any other action
        // returns false and keeps default handling.
        baseUrlEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                (parentFragment as AbstractAddMapWizardFragment<*>).onDoneRequested()
                true
            } else {
                false
            }
        }

        zoomContainerView = root.findViewById(AppResourceIds.Ca)
        zoomIndicatorView = root.findViewById(AppResourceIds.c5)
        zoomSeekbar = root.findViewById(AppResourceIds.b5)
        // The seekbar shows its touch hint through the indicator view and reports value changes to
        // this fragment.
        zoomSeekbar.setIndicatorView(zoomIndicatorView)
        zoomSeekbar.setSeekbarChangeListener(this)

        mapViewRoot = root.findViewById(AppResourceIds.T3)
        val mapFragment =
            childFragmentManager.findFragmentById(AppResourceIds.b4) as TileMapPreviewFragment
        // Registers the embedded preview so the getMapPreviewFragment calls below can reach it.
        setMapPreviewFragment(mapFragment)
        getMapPreviewFragment().showControls = false

        return root
    }

    /**
     * True when validateNotEmpty returns false for the field.
     */
    private fun hasBaseUrl() =
        !FieldValidator.validateNotEmpty(baseUrlEdit, getString(StringIds2.z1), true)

    /**
     * When a callback is given, it receives true once the fetch result has been handled, whatever
     * the outcome.
     */
    private fun applyTileCacheInfo(callback: ((Boolean) -> Unit)? = null) {
        // Only the first element of the pair, the layer c, is used: it builds the tile URL and
        // later becomes the preview layer.
        viewModel.createTestTile(requireContext()).first.also { c ->
            lifecycleScope.launch {
                // loads a test tile and checks whether it decodes as a bitmap
                val fetchResult: TiledOnlineLayerFragment.TileFetchResult? = withContext(Dispatchers.IO) {
                    var urlStr: String? = null
                    var conn: HttpURLConnection? = null

                    try {
                        // A null URL gives a result holding only a text message, with no exception
                        // attached.
                        urlStr = viewModel.getTileUrl(requireContext(), c)

                        if (urlStr != null) {
                            val url = URL(urlStr)
                            conn = url.openConnection() as HttpURLConnection
                            // Reading responseMessage performs the request, so the status line is
                            // known before the body is decoded.
                            val msg = conn!!.responseMessage
                            val b = BitmapFactory.decodeStream(conn.inputStream)
                            // A null bitmap means the body is not a decodable image, for example
                            // an HTML error page; the bitmap is recycled at once because only its
                            // validity matters.
                            val valid = b != null
                            b?.recycle()
                            TiledOnlineLayerFragment.TileFetchResult(urlStr!!, msg, conn.responseCode, valid)
                        } else {
                            TiledOnlineLayerFragment.TileFetchResult("URL is null!!!")
                        }
                    } catch (e: Exception) {
                        // The result text is the URL if it was already built, otherwise the
                        // exception's message; the exception is kept so the branch below can show
                        // it.
                        TiledOnlineLayerFragment.TileFetchResult(urlStr ?: e.localizedMessage ?: e.toString(), e)
                    } finally {
                        // Runs for every outcome, so the connection is released even when decoding
                        // throws.
                        conn?.disconnect()
                    }
                }

                // Only the success path and the exception dialog reset busy, so after the
                // status-code or invalid-tile dialog it stays true and validate reports the step
                // as not valid.
                viewModel.busy = true
                fetchResult?.also { r ->
                    if (r.exception == null) {
                        try {
                            // Example: 404 or 500 opens the status dialog, and -1 means no valid
                            // HTTP status was read, while 200 and 403 go on to the tile check, so
                            // a 403 that still returns an image counts as valid.
                            if (r.responseCode == -1 || (r.responseCode >= 400 && r.responseCode != 403)) {
                                val confirmDialog = ConfirmDialog()
                                val b = Bundle()
                                b.putString("title", getString(CommonStrings.x))
                                val s = StringBuilder().apply {
                                    append("Status code: ")
                                    append(r.responseCode.toString())
                                    if (r.responseMessage != null) {
                                        append("\n")
                                        append(r.responseMessage)
                                    }
                                }.toString()
                                b.putString("msg", s)

                                // Only HTTP URLs get a positive button that carries the URL in
                                // returnData with action 123; for any other URL the positive
                                // button is hidden.
                                if (viewModel.isHttpUrl(r.checkedUrl)) {
                                    b.putString("bt.pos.txt", getString(StringIds2.G3))
                                    b.putInt("action", 123)
                                    val data = Intent()
                                    data.putExtra("url", r.checkedUrl)
                                    b.putParcelable("returnData", data)
                                } else {
                                    b.putBoolean("bt.pos.visible", false)
                                }

                                confirmDialog.arguments = b
                                DialogHelper.showDialog(this@TileCacheUrlWizardFragment, confirmDialog)
                            } else if (!r.isTileValid) {
                                val confirmDialog = ConfirmDialog()
                                val s = StringBuilder().append(getString(StringIds2.w3)).append("\n").append(r.checkedUrl).toString()
                                val b = Bundle()
                                b.putString("title", getString(StringIds2.w3))
                                b.putString("msg", s)
                                b.putString("bt.pos.txt", getString(StringIds2.G3))
                                b.putInt("action", 123)
                                val data = Intent()
                                data.putExtra("url", r.checkedUrl)
                                b.putParcelable("returnData", data)
                                confirmDialog.arguments = b
                                DialogHelper.showDialog(this@TileCacheUrlWizardFragment, confirmDialog)
                            } else {
                                // Skipped entirely when the fragment has no context, and busy then
                                // stays set.
                                context?.also { ctx ->
                                    val z = max(1, c.minZoomLevel)
                                    // A preview initialized by an earlier check is reused and
                                    // switched to the new layer; otherwise the map root is shown
                                    // and the map is created.
                                    if (getMapPreviewFragment().isMapInitialized()) {
                                        getMapPreviewFragment().getMapEventHandler().also { t ->
                                            t.reset()
                                            t.tiledMapLayer = c
                                            t.setZoomLevel(z)
                                            t.redraw()
                                        }
                                    } else {
                                        mapViewRoot.visibility = View.VISIBLE
                                        val prevConfig = TileMapPreviewFragment.MapPreviewConfig(c, 0f.toDouble(), 0f.toDouble(), z, false, true, true)
                                        getMapPreviewFragment().initMap(ctx, prevConfig)
                                    }

                                    // Resets the range and both thumbs to the layer's full zoom
                                    // span, for example 3 to 18 for a layer whose levels run from
                                    // 3 to 18.
                                    zoomSeekbar.minValue = c.minZoomLevel
                                    zoomSeekbar.valueLow = c.minZoomLevel
                                    zoomSeekbar.maxValue = c.maxZoomLevel
                                    zoomSeekbar.valueHigh = c.maxZoomLevel
                                    zoomSeekbar.invalidate()
                                    zoomContainerView.visibility = View.VISIBLE

                                    // Setting enabled switches the title, hides the finish button
                                    // and lets the seekbar callbacks act; onStepReady then tells
                                    // the parent that this step can continue.
                                    viewModel.enabled = true
                                    viewModel.busy = false

                                    (parentFragment as AbstractAddMapWizardFragment<*>).onStepReady(this@TileCacheUrlWizardFragment)
                                }
                            }
                        } catch (e: Exception) {
                            Logger.report(e)
                        }
                    } else {
                        // The message holds the exception text, when there is any, on its own
                        // line, followed by the checked URL.
                        val confirmDialog = ConfirmDialog()
                        val b = Bundle()
                        b.putString("title", getString(CommonStrings.x))
                        val s = StringBuilder().apply {
                            if (r.exception?.localizedMessage != null) {
                                append(r.exception?.localizedMessage ?: r.exception?.message)
                                append("\n")
                            }
                        }.append(r.checkedUrl).toString()
                        b.putString("msg", s)

                        if (viewModel.isHttpUrl(r.checkedUrl)) {
                            b.putString("bt.pos.txt", getString(StringIds2.G3))
                            b.putInt("action", 123)
                            val data = Intent()
                            data.putExtra("url", r.checkedUrl)
                            b.putParcelable("returnData", data)
                        } else {
                            b.putBoolean("bt.pos.visible", false)
                        }

                        confirmDialog.arguments = b
                        DialogHelper.showDialog(this@TileCacheUrlWizardFragment, confirmDialog)
                        viewModel.busy = false
                    }
                }
                // Reached after every outcome, including the error dialogs, unless fetchResult is null.
                callback?.invoke(true)
            }
        }
    }

    /**
     * Ignored until a tile check has succeeded; after that the lower bound is stored and the
     * preview jumps to that zoom.
     */
    override fun onValueLowChanged(valueLow: Int) {
        if (!viewModel.enabled) return

        viewModel.minZoom = valueLow
        getMapPreviewFragment().getMapEventHandler().setZoomLevel(valueLow)
    }

    /**
     * Same as the lower bound: the upper bound is stored and the preview moves to that zoom.
     */
    override fun onValueHighChanged(valueHigh: Int) {
        if (!viewModel.enabled) return

        viewModel.maxZoom = valueHigh
        getMapPreviewFragment().getMapEventHandler().setZoomLevel(valueHigh)
    }

    /**
     * Applies the suggestion at selectedIndex, if one exists, and narrows the seekbar to its
     * range; re-running the tile test without a callback then refreshes the preview.
     */
    fun applyZoomSegment(selectedIndex: Int) {
        viewModel.suggestions?.get(selectedIndex)?.also { suggestion ->
            viewModel.applySuggestion(suggestion)

            zoomSeekbar.minValue = suggestion.minZoom
            zoomSeekbar.valueLow = suggestion.minZoom
            zoomSeekbar.maxValue = suggestion.maxZoom
            zoomSeekbar.valueHigh = suggestion.maxZoom
            zoomSeekbar.postInvalidate()

            zoomIndicatorView.setHintText(null)
            zoomContainerView.visibility = View.VISIBLE
            applyTileCacheInfo()
        }
    }
}

/*
 * Builds a view that shows a WMS layer's title and abstract, with buttons for the legend and for
 * details. Creating the view starts a coroutine that loads the layer info. When online, it fetches
 * the capabilities on the IO dispatcher, finds the layer and stores its info as JSON under a
 * per-layer cache key. When offline, or when the fetch throws, it reads that cache entry instead.
 * Detaching the view cancels the load, and reattaching restarts only a cancelled one. The legend
 * button reads its link from the cache, so it depends on an earlier successful online load.
 */
package app.wms

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.geo.ConnectivityHelper
import app.geo.HtmlFormatter
import app.geo.Logger
import app.geo.Md5Hasher
import com.miberen.mapapp.NavItem
import com.miberen.mapapp.WmsInfoCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.Layouts
import res.id
import theme.CommonStrings

/**
 * A [NavItem.ViewItem] to show a WMS layers title + abstract and optional legend graphic.
 *
 * @param capsUrl The WMS capabilities server URL.
 * @param layerId The WMS layer ID.
 */
class WmsLegendFragment(private val capsUrl: String, private val layerId: String) : NavItem.ViewItem() {

    private lateinit var titleView: TextView
    private lateinit var abstractView: TextView
    private lateinit var legendButton: Button
    private lateinit var detailsButton: Button

    /**
     * Combining the MD5 hex of capsUrl with layerId, as in "<hex>#roads", gives each layer of a
     * server its own entry, and the same pair always reads back what was written.
     */
    private val cacheKey = "${Md5Hasher.md5Hex(capsUrl)}#$layerId"

    private val scope = CoroutineScope(Dispatchers.Main)

    private var loadJob: Job? = null

    override fun createView(ctx: Context, inflater: LayoutInflater, group: ViewGroup): View {
        val view = inflater.inflate(Layouts.j, group, false)
        titleView = view.findViewById(id.u)
        abstractView = view.findViewById(id.j)

        legendButton = view.findViewById(id.b)
        legendButton.setOnClickListener { onLegendClick(it) }

        detailsButton = view.findViewById(id.a)
        detailsButton.setOnClickListener { onDetailsClick(ctx, it) }

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A job that finished normally is not cancelled, so reattaching after a completed
                // load does not fetch again.
                if (loadJob?.isCancelled == true) launchLoad(ctx)
            }

            override fun onViewDetachedFromWindow(v: View) {
                loadJob?.cancel()
            }
        })

        launchLoad(ctx)
        return view
    }

    private fun launchLoad(ctx: Context) {
        loadJob = scope.launch {
            val info = loadInfo(ctx)
            // The views are updated on the main thread. A null result leaves them as inflated.
            withContext(Dispatchers.Main) {
                info?.let {
                    HtmlFormatter.setHtml(titleView, it.title)
                    HtmlFormatter.setHtml(abstractView, it.abstract)
                    // Info read from the cache hides both buttons. The legend button is also
                    // hidden when no legend link passed the size check.
                    legendButton.visibility = if (it.fromCache || it.legendGraphicUrl == null) View.GONE else View.VISIBLE
                    detailsButton.visibility = if (it.fromCache) View.GONE else View.VISIBLE
                }
            }
        }
    }

    private suspend fun loadInfo(ctx: Context): WMSLayerInfo? {
        if (!ConnectivityHelper.isOnline(ctx)) {
            return readCachedInfo(ctx)
        }

        try {
            val source = withContext(Dispatchers.IO) {
                CapabilitiesLoader().loadLayerSource(capsUrl)
            }

            // A missing source or capabilities, or a layer ID that is not found, returns null
            // without reading or writing the cache, unlike the offline and exception paths.
            val capabilities = source?.capabilities ?: return null

            return capabilities.findLayer(layerId)?.let { layer ->
                val style = layer.style
                val legendGraphic = style?.legendGraphic
                val legendGraphicURL = legendGraphic?.url
                // the legend graphic is only offered when it is at least 128 x 128 pixels
                val info = if (legendGraphic != null && (legendGraphic.width >= 128 && legendGraphic.height >= 128)) {
                    WMSLayerInfo(layer.title, layer.abstractText, legendGraphicURL, legendGraphic.format)
                } else {
                    WMSLayerInfo(layer.title, layer.abstractText, null, null)
                }
                // Each successful lookup overwrites the earlier entry for this key, and
                // onLegendClick and later offline loads read that entry.
                cacheInfo(ctx, info)
                info
            }
        } catch (e: Exception) {
            // Any exception from loading or from the layer lookup is reported and then answered
            // from the cache, which may also return null.
            Logger.report(e)
            return readCachedInfo(ctx)
        }
    }

    private fun readCachedInfo(ctx: Context): WMSLayerInfo? {
        val cachedString = WmsInfoCache.getInstance(ctx).getValue(cacheKey)
        cachedString ?: return null
        return WMSLayerInfo.fromCachedString(cachedString)
    }

    private fun cacheInfo(ctx: Context, info: WMSLayerInfo) {
        WmsInfoCache.getInstance(ctx).putValue(cacheKey, info.toJson())
    }

    private fun onLegendClick(v: View) {
        // The link is read back from the cache rather than from the displayed info. The viewer
        // intent is sent only when both the URL and its format, used as the MIME type, are
        // present.
        activity?.let {
            val info = readCachedInfo(it)
            val url = info?.legendGraphicUrl
            val format = info?.legendGraphicFormat
            if (url != null && format != null) {
                val intent = Intent().apply {
                    action = Intent.ACTION_VIEW
                    setDataAndType(Uri.parse(url), format)
                }
                it.startActivity(intent)
            }
        }
    }

    private fun onDetailsClick(ctx: Context, v: View) {
        // The details dialog needs a network connection. When offline, only a short toast is
        // shown.
        if (ConnectivityHelper.isOnline(ctx)) {
            activity?.let {
                val dialog = CompassDrawView()
                val args = Bundle().apply {
                    putString("capsUrl", capsUrl)
                    putSerializable("layerId", layerId)
                    putBoolean("hideNames", true)
                    putBoolean("hideLayerCRS", true)
                }
                dialog.arguments = args
                dialog.show(it.supportFragmentManager, "dialog")
            }
        } else {
            Toast.makeText(ctx, CommonStrings.Y, Toast.LENGTH_SHORT).show()
        }
    }

}

package app.wms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.geo.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The details of one WMS layer (arguments "capsUrl" and "layerId"), read from the server's
 * capabilities: title, abstract, bounding box and legend, with the layer name unless "hideNames"
 * and its CRS list unless "hideLayerCRS" is set.
 */
class CompassDrawView : DialogFragment() {

    private lateinit var textView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val pad = (16 * resources.displayMetrics.density).toInt()
        textView = TextView(ctx).apply { setPadding(pad, pad, pad, pad) }
        load()
        return ScrollView(ctx).apply { addView(textView) }
    }

    private fun load() {
        val args = arguments ?: return
        val capsUrl = args.getString("capsUrl") ?: return
        val layerId = args.getSerializable("layerId") as? String ?: return
        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                try {
                    CapabilitiesLoader().loadLayerSource(capsUrl)?.capabilities?.findLayer(layerId)?.let {
                        describe(it, args.getBoolean("hideNames"), args.getBoolean("hideLayerCRS"))
                    }
                } catch (e: Exception) {
                    Logger.report(e)
                    e.localizedMessage
                }
            }
            textView.text = text ?: layerId
        }
    }

    private fun describe(layer: CapabilitiesLoader.Layer, hideNames: Boolean, hideCrs: Boolean): String = buildString {
        layer.title?.let { appendLine(it) }
        if (!hideNames) layer.getName()?.let { appendLine(it) }
        layer.abstractText?.let { appendLine().appendLine(it) }
        layer.bbox?.let { appendLine().appendLine(it) }
        if (!hideCrs && layer.crs.isNotEmpty()) appendLine().appendLine(layer.crs.joinToString(", "))
        layer.style?.legendGraphic?.url?.let { appendLine().appendLine(it) }
    }.trim()
}

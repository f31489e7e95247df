/*
 * Builds a WMS layer on a wizard page whose activity-scoped LayerViewModel must already hold the
 * layer, its source and a layer config. onPageShown fills the name field with a default, and the
 * user then sets a zoom range and an overlay flag. onConfirm validates the input, reports usage,
 * writes the choices into both the config and the layer, and registers them through
 * CacheDownloader. The registration result is kept in the model as pendingList.
 */
package app.layer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import app.routes.CacheDownloader
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.R
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.ui.NumberEditView
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

/**
 * Wizard page for a WMS layer: layer name, zoom range and overlay flag.
 */
class WmsLayerFragment : LoadableFragment() {

    private val viewModel: LayerViewModel by activityViewModels()

    /**
     * Outer bounds for both zoom pickers. Each picker starts at one end, min at 0 and max at 20.
     */
    private var minZoom = 0
    private var maxZoom = 20

    private lateinit var layerNameEdit: TextInputEditText
    private lateinit var zoomMinEdit: NumberEditView
    private lateinit var zoomMaxEdit: NumberEditView
    private lateinit var overlaySwitch: SwitchCompat

    override fun getButtonText(): Int = StringIds2.label_confirm

    /**
     * Falls back in order, skipping null or blank values: the layer's own name, then the service
     * title, then the default string resource. For example, a layer named "  " with the title
     * "Roads" yields "Roads".
     */
    private fun defaultLayerName(): String {
        return viewModel.layer?.getName()
            ?.takeIf { !it.isBlank() }
            ?: viewModel.layerSource?.getServiceInfo()?.getTitle()
                ?.takeIf { !it.isBlank() }
                ?: getString(StringIds2.default_layer_name)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_new_wms_lsame, container, false)

        layerNameEdit = v.findViewById(R.id.ipt_name)
        v.findViewById<TextInputEditText>(R.id.ipt_secondary_name).visibility = View.GONE

        zoomMinEdit = v.findViewById(R.id.num_zoom_min)
        zoomMinEdit.minVal = minZoom
        zoomMinEdit.maxVal = maxZoom
        zoomMinEdit.value = minZoom
        zoomMaxEdit = v.findViewById(R.id.num_zoom_max)
        zoomMaxEdit.minVal = minZoom
        zoomMaxEdit.maxVal = maxZoom
        zoomMaxEdit.value = maxZoom

        // Each picker narrows the other's bound so min never exceeds max. Setting min to 5 makes 5
        // the lowest max allowed, and setting max to 12 makes 12 the highest min allowed.
        zoomMinEdit.valueChangedListener = (object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(value: Int) { zoomMaxEdit.minVal = value }
        })
        zoomMaxEdit.valueChangedListener = (object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(value: Int) { zoomMinEdit.maxVal = value }
        })

        val overlaySwitchText: TextView = v.findViewById(R.id.sw_overlay_text_val)
        overlaySwitch = v.findViewById(R.id.sw_overlay)
        // The text label mirrors the switch state. It is set only on change, so its initial text
        // comes from the layout.
        overlaySwitch.setOnCheckedChangeListener { _, isChecked ->
            overlaySwitchText.setText(if (isChecked) StringIds2.label_switch_on else StringIds2.label_switch_off)
        }

        return v
    }

    override fun onConfirm(cb: (WizardState) -> Unit) {
        val url = viewModel.layerSource?.getServiceUrl()
        val layer = viewModel.layer
        val composite = viewModel.layerConfig
        // If any of the three pieces is missing, the page fails before any field or model value is
        // written.
        if (url == null || layer == null || composite == null) {
            cb(WizardState(false))
            return
        }

        val layerName = layerNameEdit.text.toString()
        // Every confirm creates a fresh random cache name, so a retry never reuses an earlier one.
        val cacheName = UUID.randomUUID().toString()

        if (!validateLayerName(layerName) || !isCacheNameValid(cacheName)) {
            cb(WizardState(false))
            return
        }

        val ctx = requireContext()
        ElevationApi.sendUsageStats(ctx, url, "wms")

        val lm = CacheDownloader.getInstance(ctx)
        // The overlay flag is written to both the config and the layer so the two agree when
        // registered.
        composite.setLabel(layerName)
        composite.setLocalCacheName(cacheName)
        composite.setOverlay(overlaySwitch.isChecked)

        layer.setMinZoom(zoomMinEdit.value)
        layer.setMaxZoom(zoomMaxEdit.value)
        layer.setOverlay(overlaySwitch.isChecked)

        viewModel.pendingList = lm.registerLayer(ctx, layer, composite)
        cb(WizardState(true, navigate = true))
    }

    /**
     * Runs each time the page is shown and replaces whatever name was typed, but only when both
     * the layer and its source are present.
     */
    override fun onPageShown() {
        val layer = viewModel.layer
        val source = viewModel.layerSource
        if (layer != null && source != null) {
            layerNameEdit.setText(defaultLayerName())
        }
    }

    private fun validateLayerName(name: String): Boolean {
        val valid = !name.isBlank()
        // Sets or clears the field error, so a stale message disappears once the name is
        // corrected.
        layerNameEdit.error = if (!valid) getString(StringIds2.error_name_empty) else null
        return valid
    }

    private fun isCacheNameValid(name: String): Boolean = !name.isBlank()
}

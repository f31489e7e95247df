/*
 * Collects the settings for a new tile layer on a wizard page backed by an activity-scoped
 * TileLayerViewModel, which other pages of the same activity share. onCreateView binds the form to
 * that model. Tapping the bounding-box text opens a picker, and the picker's result comes back
 * under the request key reqBBox and is shown as text. onConfirm validates the inputs first. Once
 * the model is ready to save, it reports usage, adds the layer and asks the wizard to navigate on.
 */
package app.layer

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import app.databinding.FormSettingsBinding
import app.geo.DialogHelper
import app.geo.FieldValidator
import com.miberen.mapapp.BoundingBoxPickerFragment
import com.miberen.mapapp.ElevationApi
import com.miberen.mapapp.R
import com.miberen.mapapp.StringIds2
import sensors.BoundingBox
import theme.CommonStrings

class CacheCreateFragment : LoadableFragment() {

    private val viewModel: TileLayerViewModel by activityViewModels()

    private lateinit var layerNameEdit: EditText
    private lateinit var cacheNameEdit: EditText
    private lateinit var bboxView: TextView
    private lateinit var termsCheckBox: CheckBox

    /**
     * The label becomes confirm once the model reports it is ready to save. Until then this page
     * acts as a step toward the next one.
     */
    override fun getButtonText(): Int =
        if (viewModel.isReadyToSave()) StringIds2.label_confirm else CommonStrings.label_next

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FormSettingsBinding.inflate(inflater, container, false)
        val v = binding.root
        binding.viewModel = viewModel

        layerNameEdit = v.findViewById(R.id.ipt_name)
        cacheNameEdit = v.findViewById(R.id.ipt_cache_name)
        bboxView = v.findViewById(R.id.txt_bb_val)
        bboxView.setOnClickListener {
            val f = BoundingBoxPickerFragment().apply {
                // The picker is told to answer under reqBBox, the same key the listener registered
                // below waits on. Changing one without the other leaves the box text never
                // updated.
                arguments = Bundle().apply { putString("reqKey", "reqBBox") }
            }
            DialogHelper.showFragment(this, f)
        }
        termsCheckBox = v.findViewById(R.id.chk_terms_confirm)
        termsCheckBox.movementMethod = LinkMovementMethod.getInstance()

        setFragmentResultListener("reqBBox") { key, bundle ->
            if (key == "reqBBox") {
                // A null bbox in the result bundle leaves the shown text as it was.
                val bbox: BoundingBox? = bundle.getParcelable("bbox")
                bbox?.let { bboxView.text = it.toString() }
            }
        }

        return v
    }

    override fun onConfirm(cb: (WizardState) -> Unit) {
        if (!validateInputs()) {
            cb(WizardState(false))
            return
        }
        // When the model is not ready, or addLayer below returns false, the method returns without
        // calling cb, so the wizard receives no state from this page in those cases.
        if (!viewModel.isReadyToSave()) return

        context?.let { ElevationApi.sendUsageStats(it, viewModel.baseUrl, "ts") }

        val ctx = requireContext()
        if (!viewModel.addLayer(ctx)) return
        cb(WizardState(true, navigate = true))
    }

    /**
     * Checks run in order and stop at the first failure, so each attempt sets at most one field
     * error. The cache name and existing-cache checks apply only when the model is cachable. An
     * existing local cache file is reported on the cache name field together with its absolute
     * path.
     */
    private fun validateInputs(): Boolean {
        if (FieldValidator.validateNotEmpty(layerNameEdit, getString(StringIds2.error_field_empty), true)) return false

        if (viewModel.cachable) {
            if (FieldValidator.validateNotEmpty(cacheNameEdit, getString(StringIds2.error_field_empty), true)) return false

            val ctx = requireContext()
            if (viewModel.hasLocalCache(ctx)) {
                cacheNameEdit.error = getString(StringIds2.error_cache_exists, viewModel.getLocalCacheFile(ctx).getAbsolutePath())
                return false
            }
        }

        if (viewModel.visible) {
            if (!viewModel.termsRequired) {
                termsCheckBox.error = getString(StringIds2.error_terms_not_accepted)
                termsCheckBox.requestFocus()
                return false
            }
            // Clears an error left from an earlier failed attempt.
            termsCheckBox.error = null
        }
        return true
    }

    companion object
}

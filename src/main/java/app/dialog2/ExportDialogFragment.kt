/*
 * Lets the user choose an export format and file name, then starts the export through an
 * ExportViewModel shared with the activity. onCreate copies the arguments into the view model: the
 * item type, either database ids or a list of parcelable waypoints, and the export-only flag.
 * onCreateView fills the header and name field from the view model and preselects the first
 * available format. It then shows the formats as a grid of radio buttons whose adapter writes each
 * new choice back to the view model. The share button passes the edited name to startExport and
 * dismisses, so the export runs against activity-scoped state.
 */
package app.dialog2

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.ExportUtils
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import theme.BoolResIds

class ExportDialogFragment : DialogFragment() {

    companion object

    private lateinit var panel: View
    private lateinit var etName: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var formatAdapter: FormatAdapter
    private lateinit var btShare: Button

    private val viewModel: ExportViewModel by activityViewModels()

    /**
     * The share button was clicked.
     */
    private fun onShareClicked(view: View) {
        // The name is read at click time, so any edit to the prefilled summary is what gets
        // exported.
        val filename = etName.text.toString()
        viewModel.startExport(requireActivity(), filename)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The view model's current type is the default, so a missing "dbItemType" keeps the
            // previous value.
            viewModel.setExportType(it.getInt("dbItemType", viewModel.getExportType()))

            // Ids take priority over "tmpWPs" when both are present. A null or empty waypoint list
            // leaves the existing pending items untouched.
            if (it.containsKey("dbItemIDs")) {
                viewModel.getPendingItems().clear()
                viewModel.setTrackIds(it.getLongArray("dbItemIDs"))
            } else if (it.containsKey("tmpWPs")) {
                val pending = it.getParcelableArrayList<Parcelable>("tmpWPs")
                if (!pending.isNullOrEmpty()) {
                    val list = viewModel.getPendingItems()
                    list.clear()
                    list.addAll(pending)
                }
            }
            // This resets to false whenever arguments exist without "export_only", even if the
            // view model held true.
            viewModel.setSingleExport(it.getBoolean("export_only", false))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIds.dlg_export, container, false)

        val ctx = requireContext()
        view.findViewById<TextView>(AppResourceIds.tv_header).text = viewModel.getExportTitle(ctx)

        val useWiderLayout = resources.getBoolean(BoolResIds.is_wide_screen)

        panel = view.findViewById(AppResourceIds.panel)
        etName = view.findViewById<EditText>(AppResourceIds.et_name).apply {
            setText(viewModel.getSummary(ctx))
            // Wide layouts allow 2 lines for the name and narrow ones allow 5.
            maxLines = if (useWiderLayout) 2 else 5
        }

        recyclerView = view.findViewById(AppResourceIds.recyclerview)

        btShare = view.findViewById<Button>(AppResourceIds.bt_share).apply {
            if (viewModel.isSingleExport()) {
                // In single-export mode the share button is relabelled as export.
                setText(StringIds2.export)
            }
            setOnClickListener(this@ExportDialogFragment::onShareClicked)
        }

        val formats = viewModel.getAvailableFormats()

        // The first format is reselected every time the view is created, replacing any earlier
        // choice. With an empty list the view model keeps whatever format it already had.
        if (formats.isNotEmpty()) {
            viewModel.setFormat(formats.first())
        }

        // Wide screens get 3 columns and narrow ones a single column.
        recyclerView.layoutManager = GridLayoutManager(ctx, if (useWiderLayout) 3 else 1)
        formatAdapter = FormatAdapter(ctx, formats, viewModel.getFormat(), { format ->
            viewModel.setFormat(format)
        })
        recyclerView.adapter = formatAdapter

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // The dialog window is stretched to fill the screen in both directions.
            it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Tracks the checked format locally so that only one radio button appears checked, and reports
     * each change through onFormatSelected.
     */
    private class FormatAdapter(
        private val ctx: Context,
        private val formats: List<ExportUtils.ExportFormat>,
        initialFormat: ExportUtils.ExportFormat,
        private val onFormatSelected: ((ExportUtils.ExportFormat) -> Unit)?
    ) : RecyclerView.Adapter<FormatViewHolder>() {

        private var selectedFormat: ExportUtils.ExportFormat = initialFormat
        /**
         * Index 0 matches initialFormat because onCreateView preselects formats.first() before
         * building the adapter.
         */
        private var selectedIndex: Int = 0

        private val inflater = LayoutInflater.from(ctx)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormatViewHolder {
            val view = inflater.inflate(ResourceIds.export_format_item, parent, false)
            return FormatViewHolder(view)
        }

        override fun getItemCount() = formats.size

        override fun onBindViewHolder(holder: FormatViewHolder, index: Int) {
            // The holder's absolute position is used for both lookup and click handling, instead
            // of the index parameter.
            val position = holder.absoluteAdapterPosition
            val format = formats[position]

            holder.radioButton.text = ExportUtils.formatLabel(ctx, format)
            // The comparison is by identity, so only the very same format instance counts as
            // selected.
            holder.radioButton.isChecked = format === selectedFormat

            holder.radioButton.setOnClickListener {
                // Tapping the already selected row does nothing. For example, with row 0 selected,
                // tapping row 2 rebinds row 0 to uncheck it and stores 2; the tapped RadioButton
                // checks itself.
                if (position != selectedIndex) {
                    notifyItemChanged(selectedIndex)
                    selectedFormat = format
                    selectedIndex = position
                    onFormatSelected?.invoke(format)
                }
            }
        }
    }

    private class FormatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root view of export_format_item must be a RadioButton, or this cast fails.
         */
        val radioButton: RadioButton = itemView as RadioButton
    }
}

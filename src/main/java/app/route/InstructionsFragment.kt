package app.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.geo.UnitConverter
import sensors.RouteResponse

/**
 * The turn instructions of the route selected on the route sheet, one line each: the text and the
 * distance to the next instruction. It follows the selection of the activity's [RouteViewModel].
 */
class InstructionsFragment : Fragment() {

    private var rows: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        rows = list
        ViewModelProvider(requireActivity())[RouteViewModel::class.java].routeState
            .observe(viewLifecycleOwner) { show(it) }
        return ScrollView(ctx).apply { addView(list) }
    }

    override fun onDestroyView() {
        rows = null
        super.onDestroyView()
    }

    private fun show(route: RouteResponse?) {
        val rows = rows ?: return
        val ctx = context ?: return
        rows.removeAllViews()
        route?.instructions?.forEach { sign ->
            rows.addView(TextView(ctx).apply {
                text = "${sign.text ?: sign.sign.name}  ${UnitConverter.formatDistance(sign.distance, null).format(ctx)}"
            })
        }
    }
}

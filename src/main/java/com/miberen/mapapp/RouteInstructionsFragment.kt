/*
 * Lists a route's instructions and highlights the clicked one on an embedded map fragment.
 * onCreate reads the route id from the arguments and gets the route store. onCreateView loads the
 * route, its contour points and its instructions, then fills in the total distance and title. It
 * also sets up an adapter whose click callback copies the instruction's point range out of the
 * contour, draws arrows for that range on the map's debug overlay and shows the segment. The
 * contour is loaded before the adapter exists, because every click indexes into it.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.routes.RouteStore
import com.miberen.views.RouteSignView
import app.geo.MeasureValue
import app.geo.UnitConverter
import sensors.InstructionSign
import sensors.GeoPoint

/**
 * Fragment that shows all instructions (signs) of a route and - on demand -
 * shows one of the instructions on the map.
 */
class RouteInstructionsFragment : Fragment() {

    /**
     * -1 stands for no id and is kept when the argument is missing.
     */
    private var routeId: Long = -1
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var routeMan: RouteStore
    private lateinit var routingUtils: RoutingUtils

    /**
     * Points of the route, used to build the segment of a clicked instruction
     */
    private var contour: ArrayList<GeoPoint>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        routeMan = RouteStore.getInstance(ctx)
        // Missing arguments and a missing key both give -1.
        routeId = arguments?.getLong("route_id", -1) ?: -1

        routingUtils = RoutingUtils(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_route_instructions, container, false)
        recyclerView = rootView.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        val ctx = requireContext()

        val totalDistanceTextView: TextView = rootView.findViewById(R.id.total_distance_textview)

        val route = routeMan.getRoute(routeId)

        // Loaded once here; the click callback and copyContour read these points by
        // instruction index.
        contour = routeMan.getContour(routeId)

        // route!! throws if getRoute returned null for this id.
        val distStr = UnitConverter.formatDistance(route!!.length, null).formatWithValue(ctx)
        totalDistanceTextView.text = distStr

        // The activity title changes only when the name has non-whitespace text.
        if (!route.name.isNullOrBlank()) {
            activity?.title = route.name
        }

        emptyView = rootView.findViewById(android.R.id.empty)
        val instructions = routeMan.getInstructions(routeId)
        // With no instructions, no adapter is set and the route is not shown on the map.
        if (instructions != null) {
            // This cast throws if the child with id map is absent or of another type.
            val mapFrag = childFragmentManager.findFragmentById(R.id.map) as AnimatedMapViewFragment
            mapFrag.showRoute(routeId)

            val adapter = InstructionAdapter(
                ctx,
                requireActivity().layoutInflater,
                instructions
            ) { clickedRouteInstruction ->
                // build a temporary contour for the clicked instruction and show it on the map
                val signContour = copyContour(clickedRouteInstruction.intervalStart, clickedRouteInstruction.intervalEnd)
                // Arrows are built from the full contour and the instruction's index range, not
                // from the copied segment.
                val arrows = routingUtils.createArrows(contour!!, clickedRouteInstruction.intervalStart, clickedRouteInstruction.intervalEnd)
                mapFrag.routeDebugOverlay.setArrows(arrows)
                mapFrag.showSegment(signContour)
            }
            recyclerView.adapter = adapter
        }

        return rootView
    }

    /**
     * Helper method to copy the route points between both indices (inclusive) into a new list.
     */
    private fun copyContour(idx1: Int, idx2: Int): ArrayList<GeoPoint> {
        val contour = ArrayList<GeoPoint>(idx2 - idx1)
        // The range is inclusive: start 3 and end 5 copy points 3, 4 and 5. If idx1 > idx2 the
        // result is empty, and an index past the contour's end throws.
        for (i in idx1..idx2) {
            contour.add(this.contour!![i])
        }
        return contour
    }

    /**
     * Looks up each row's views once, when the holder is created, so binding only sets their
     * contents.
     */
    private class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberView: TextView = itemView.findViewById(R.id.number_textview)
        val nameView: TextView = itemView.findViewById(R.id.name_textview)
        val textView: TextView = itemView.findViewById(R.id.text_textview)
        val distanceView: TextView = itemView.findViewById(R.id.distance_textview)
        val coordsView: TextView = itemView.findViewById(R.id.coords_textview)
        val extraView: TextView = itemView.findViewById(R.id.extra_textview)
        val turnSign: RouteSignView = itemView.findViewById(R.id.turn_sign)
    }

    private class InstructionAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val instructions: List<InstructionSign>,
        private val onClickCallback: (instructionSign: InstructionSign) -> Unit
    ) : RecyclerView.Adapter<InstructionViewHolder>() {

        /**
         * One MeasureValue instance is reused for every row's distance formatting.
         */
        private val measureValue = MeasureValue()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            val v = inflater.inflate(R.layout.row_route_sign, parent, false)
            return InstructionViewHolder(v)
        }

        override fun getItemCount(): Int {
            return instructions.size
        }

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val instruction = instructions[position]
            // Positions are 0-based, so the first row shows "1.".
            holder.numberView.text = "${position + 1}."
            holder.nameView.text = instruction.text
            holder.distanceView.text = UnitConverter.formatDistance(instruction.distance, measureValue).formatWithValue(ctx)
            holder.textView.text = UnitConverter.formatElapsedTime(instruction.time)
            val extraText = instruction.sign.getText(ctx)
            // A null sign text becomes empty, so a recycled row does not keep the previous row's
            // text.
            holder.extraView.text = extraText ?: ""
            // Shows the instruction's start and end indices into the route contour.
            holder.coordsView.text = "${instruction.intervalStart} - ${instruction.intervalEnd}"
            holder.turnSign.setTurnInstruction(instruction)
            // The listener is set again on every bind, so a recycled row always reports its
            // current instruction.
            holder.itemView.setOnClickListener { onClickCallback(instruction) }
        }
    }
}

/*
 * Dialog that loads an elevation data set on an IO thread, using the "elevId" argument, and hands
 * it to an ElevationProfileView. When the data set reports its data, the distance, min/max
 * altitude and gain/loss labels are filled, unless the "showNums" argument turned the numbers off
 * and hid their container. The load runs in a scope not tied to the lifecycle, so the job is kept
 * and cancelled in onDestroyView.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.UnitConverter
import app.routes.ElevationDataSource
import com.miberen.mapapp.ui.ElevationProfileView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.ElevationDataSet

open class ElevationProfileDialogFragment : DialogFragment() {

    private lateinit var elevView: ElevationProfileView
    private lateinit var tvDist: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvGainLoss: TextView

    /**
     * Defaults to true. It is read inside the data callback, which runs after the launched
     * coroutine resumes, so the argument applied below is already in effect there.
     */
    private var showNums = true

    /**
     * Kept only so onDestroyView can cancel a load that is still running.
     */
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_dialog_elevation_profile, container, false)

        elevView = rootView.findViewById(R.id.elevation_view)
        tvDist = rootView.findViewById(R.id.tv_elev_prof_dist)
        tvAltMinMax = rootView.findViewById(R.id.tv_elev_prof_min_max)
        tvGainLoss = rootView.findViewById(R.id.tv_elev_prof_gain_loss)

        arguments?.let { args ->

            if (args.containsKey("elevId")) {
                val elevId = args.getLong("elevId")
                loadElevationProfile(elevId)
            }

            if (args.containsKey("showNums")) {
                showNums = args.getBoolean("showNums")
            }
        }

        if (!showNums) {
            rootView.findViewById<View>(R.id.container).visibility = View.GONE
        }

        return rootView
    }

    private fun loadElevationProfile(elevId: Long) {
        // Without an attached context nothing is loaded and the view stays empty.
        val ctx = context ?: return

        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val elevDataSet = withContext(Dispatchers.IO) {
                ElevationDataSource.getInstance(ctx).getElevationDataSet(elevId)
            }
            // A null data set leaves both the profile view and the labels unset.
            if (elevDataSet != null) {

                elevView.setData(elevDataSet, object : ElevationDataSet.ElevationDataListener {
                    override fun onLoadStarted() {
                    }

                    override fun onDataLoaded(elevationDataSet: ElevationDataSet) {

                        // Without data the labels keep their layout values, but the view is still
                        // invalidated.
                        if (elevationDataSet.hasData()) {
                            if (showNums) {
                                tvDist.text = UnitConverter.formatDistance(elevationDataSet.totalDistance(), null).format(ctx)
                                tvAltMinMax.text = "${UnitConverter.formatMeters(elevationDataSet.minAltitude(), null).format(ctx)} / ${UnitConverter.formatMeters(elevationDataSet.maxAltitude(), null).format(ctx)}"
                                // Gain is shown after a north-east arrow and loss after a
                                // south-east arrow.
                                tvGainLoss.text = "\u2197${UnitConverter.formatMeters(elevationDataSet.gain(), null).format(ctx)} \u2198${UnitConverter.formatMeters(elevationDataSet.loss(), null).format(ctx)}"
                            }
                        }

                        elevView.invalidate()
                    }
                })
            }
        }
    }

    override fun onDestroyView() {
        // Cancelled before the view goes away, so the callback cannot touch views that no longer
        // exist.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    companion object
}

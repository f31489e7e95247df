package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.geo.UnitConverter
import app.routes.TrackDatabase
import sensors.TrackInfo

/**
 * Lists the stored tracks, newest first, with their distance. Tapping a track hands it to the
 * host when the host is a [TrackIdsListener], else opens its details; a long press shows it on
 * the map.
 */
class TrackListFragment : Fragment() {

    /** Told of tracks picked in the list. */
    interface TrackIdsListener {
        fun onTrackChanged(itemType: TrackChangeListener.ChangeType, op: Int, vararg selectedIDs: Long)
    }

    companion object {
        /** The op of [TrackIdsListener.onTrackChanged] for a track picked to be shown. */
        const val OP_SELECTED = 1
    }

    private lateinit var listView: ListView
    private var tracks: List<TrackInfo> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.screens_list, container, false)
        view.findViewById<TextView>(R.id.screens_header).setText(R.string.screens_tracks)
        listView = view.findViewById(R.id.screens_list)
        listView.emptyView = view.findViewById(android.R.id.empty)
        listView.setOnItemClickListener { _, _, position, _ -> onTrackClicked(tracks[position]) }
        listView.setOnItemLongClickListener { _, _, position, _ ->
            TrackDatabase.openTracks(requireActivity(), longArrayOf(tracks[position].id))
            true
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        loadTracks()
    }

    private fun loadTracks() {
        val ctx = requireContext()
        // Folders are not listed.
        tracks = TrackDatabase.getOrCreate(ctx).queryTrackInfos("itemType=?", arrayOf("0"), "time DESC")
        val labels = tracks.map { t ->
            (t.name ?: "") + " (" + UnitConverter.formatDistance(t.distance, null).format(ctx) + ")"
        }
        listView.adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, labels)
    }

    private fun onTrackClicked(track: TrackInfo) {
        val host = activity
        if (host is TrackIdsListener) {
            host.onTrackChanged(TrackChangeListener.ChangeType.TRACK, OP_SELECTED, track.id)
        } else {
            startActivity(Intent(host, TrackDetailsFragmentActivity::class.java).putExtra("trackId", track.id))
        }
    }
}

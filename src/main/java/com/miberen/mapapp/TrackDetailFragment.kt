/*
 * Shows one stored track, or a single segment of it when a segment index is passed in the
 * arguments, as text fields, a child map preview and speed, acceleration and elevation charts.
 * onCreateView reads the arguments, binds the views and the map preview, then calls loadTrack.
 * loadTrack starts a coroutine that reads the track on the IO dispatcher, computes metrics on
 * Default and fills the views on Main. The results stay in fields (trackInfo, trackMetrics,
 * elevationData, mapState, route), and the options menu, the PDF export and the walk playback read
 * them later. Walk playback builds a WalkPlayback, expands the walk panel, and drives a Handler
 * that moves the map marker, the seek bar and the chart markers every 20 ms. onDestroyView cancels
 * loading, and onPause stops the playback ticks.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.view.drawToBitmap
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.Marker
import com.miberen.mapapp.ui.MultiplyButton
import db.ElevationManager
import app.routes.TrackDatabase
import dialogs.BitmapDialogFragment
import app.dialog2.ConfirmDialog
import app.dialog2.EarthInstallDialog
import app.dialog2.ExportDialogFragment
import app.dialog2.TrackOptionsFragment
import app.dialog2.UriFileDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sensors.ElevationDataSet
import sensors.Track
import sensors.TrackInfo
import sensors.TrackMetrics
import overlay.RouteOverlay
import theme.CommonStrings
import theme.Dimens
import app.geo.ActivityState
import app.geo.ConnectivityHelper
import app.geo.DateFormatter
import app.geo.MeasureValue
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.PathPoint
import app.geo.UnitConverter
import app.geo.ViewAnimator2
import app.geo.WalkPlayback
import java.io.File
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Displays the details of a single track or one of its segments.
 */
class TrackDetailFragment : Fragment(), View.OnClickListener, TileMapPreviewFragment.MapPreviewListener {

    /**
     * -1 means the whole track; any other value is the segment read from the "track.segment"
     * argument. It decides which rows are hidden and which map action or preview type is used, and
     * it is passed to every database and elevation call.
     */
    private var segmentIndex = -1

    private lateinit var root: View
    private lateinit var tvName: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvSpeedMax: TextView
    private lateinit var tvSpeedAvg: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltGain: TextView
    private lateinit var tvAltLoss: TextView
    private lateinit var tvPointsLabel: TextView
    private lateinit var tvPoints: TextView
    private lateinit var viewflipperElevProfile: ViewFlipper
    private lateinit var axisViewElevation: ElevationProfileView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevationXYScale: TextView

    private lateinit var axisViewSpeed: AxisView
    private lateinit var axisViewAcc: AxisView
    /**
     * The speed and acceleration markers are created in loadTrackDetails, and the elevation marker
     * is handed back by axisViewElevation.setData. All three stay null until then, so every use is
     * null-guarded.
     */
    private var speedLine: Marker? = null
    private var elevationLine: Marker? = null
    private var accLine: Marker? = null

    /**
     * Set only after a successful load. toggleWalkView dereferences it with !! when collapsing,
     * which relies on walk mode being reachable only after loading.
     */
    private var route: Track? = null
    private var elevationData: ElevationDataSet? = null

    private var trackInfo: TrackInfo? = null
    private var trackMetrics: TrackMetrics? = null

    private lateinit var mapFrag: TileMapPreviewFragment

    /**
     * A single mutable point shared by the seek bar listener and the tick handler. getPointAtTime
     * writes into it, so it always holds the result of the latest call.
     */
    private val pointOnPath = PathPoint()

    /**
     * -1 means no "trackId" argument was given. loadElevationProfile then does nothing, and menu
     * item 8 stays disabled.
     */
    private var trackId: Long = -1L
    private val units = MeasureValue()

    private lateinit var mapContainer: View
    private lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var walkContainer: View
    private lateinit var tvWalkTime: TextView
    private lateinit var seekbarWalk: SeekBar
    private lateinit var btPlayWalk: ImageButton
    private lateinit var btSpeedMultiply: MultiplyButton
    /**
     * True while the walk panel is shown; toggleWalkView flips it, and it also drives marker
     * visibility and the map's walk mode.
     */
    private var expanded = false
    /**
     * Set by scrubbing, pausing, collapsing the panel or onPause. The tick handler stops
     * rescheduling itself as soon as it sees this flag.
     */
    private var paused = false
    /**
     * Set once a WalkPlayback has been built, so later expand and collapse clicks only toggle the
     * view and do not rebuild it.
     */
    private var walkActive = false
    private var playing = false
    private var walkPlayback: WalkPlayback? = null
    private lateinit var dateUtils: DateFormatter
    /**
     * Created on the first play after a pause-free start and set to null in onPause, so a new one
     * is built on the next play.
     */
    private var tickHandler: Handler? = null
    /**
     * Playback clock in the same time base as walkPlayback.startTime and endTime. The tick handler
     * advances it, and play restarts it from the seek bar.
     */
    private var playbackTime = 0L

    /**
     * Route overlay state handed back by mapFrag.showRoute. It holds the walk marker position and
     * its label, and it stays null until the route has been drawn.
     */
    private var mapState: RouteOverlay.RouteState? = null

    /**
     * Maps each clickable row (the parent of a bound TextView) to its request code; onClick reads
     * it to choose which edit field to open.
     */
    private val clickTargets = HashMap<View, Int>()

    private var elevationContainer: View? = null

    /**
     * Reset at the start of each load and set in onDestroyView. The load coroutine checks it after
     * the IO read and before the charts are built.
     */
    private var cancelled = false

    private var loadJob: Job? = null

    /**
     * Shows or hides every existing chart marker and invalidates its chart so it redraws.
     * toggleWalkView passes expanded, so the markers appear only while the walk panel is open.
     */
    private fun setAxisViewsVisible(visible: Boolean) {
        speedLine?.apply {
            setVisible(visible)
            axisViewSpeed.invalidate()
        }
        elevationLine?.apply {
            setVisible(visible)
            axisViewElevation.invalidate()
        }
        accLine?.apply {
            setVisible(visible)
            axisViewAcc.invalidate()
        }
    }

    /**
     * With null or empty data, sets the "no data" text and hides the min/max, gain and loss rows.
     * Otherwise it formats "min / max", the gain with an up arrow and the loss with a down arrow
     * in the chosen units, and shows the data source. Nothing changes while the fragment is
     * detached from a context.
     */
    private fun showElevationData(elevationDataSet: ElevationDataSet?) {
        if (elevationDataSet == null || elevationDataSet.hasData() == false) {
            tvAltMinMax.setText(CommonStrings.noData)
            hideParent(tvAltMinMax)
            hideParent(tvAltGain)
            hideParent(tvAltLoss)
        } else {
            getContext()?.let { ctx ->
                tvAltMinMax.text = StringHelper.concat(
                    UnitConverter.formatMeters(
                        elevationDataSet.minElevation,
                        units
                    ).formatWithValue(ctx),
                    " / ",
                    UnitConverter.formatMeters(
                        elevationDataSet.maxElevation,
                        units
                    ).formatWithValue(ctx)
                )
                tvAltGain.text = StringHelper.concat(
                    "↗",
                    UnitConverter.formatMeters(
                        elevationDataSet.gain(),
                        units
                    ).formatWithValue(ctx)
                )
                tvAltLoss.text = StringHelper.concat(
                    "↘",
                    UnitConverter.formatMeters(
                        elevationDataSet.loss(),
                        units
                    ).formatWithValue(ctx)
                )

                tvAltDataSource.text =
                    "${getString(StringRes.elevationSource)}: ${elevationDataSet.getDataSourceName(ctx)}"
                tvAltDataSource.visibility = View.VISIBLE
                // Both callers call setData on the elevation chart first, so the scale string read
                // here matches the data just shown.
                tvElevationXYScale.text = axisViewElevation.xyScaleString
            }
        }
    }

    /**
     * Builds the map marker label as the given distance followed by the formatted speed in
     * parentheses, for example "1.2 km (speed)". An elevation line is added on a new line only
     * when the point has an elevation. Does nothing without a context or before mapState exists.
     */
    private fun showPointOnPathInfo(pop: PathPoint, distString: String) {
        getContext()?.let { ctx ->
            mapState?.let { state ->
                val sb = StringBuilder(distString)
                sb.append(" (").append(UnitConverter.formatSpeed(pop.speed, units)
                    .formatWithValue(ctx)).append(")")
                if (pop.hasElevation()) {
                    sb.append("\n").append(getString(CommonStrings.elevation)).append(": ")
                        .append(UnitConverter.formatMeters(pop.elevation, units).formatWithValue(ctx))
                }
                state.setLabel(sb.toString())
            }
        }
    }

    /**
     * Unlike setTextOrHide, this fades the row back in when text arrives, so a field cleared and
     * later refilled after editing reappears. The TextView's parent must be a ViewGroup, or the
     * cast throws.
     */
    private fun setOptionalText(text: String?, tv: TextView) {
        val parent = tv.parent as ViewGroup
        if (text == null || text.isBlank()) {
            ViewAnimator2.fadeOut(context, parent)
        } else {
            tv.text = text
            ViewAnimator2.showWithFade(context, parent)
        }
    }

    private fun setTextOrHideParent(text: String?, tv: TextView) {
        setTextOrHide(text, tv, tv.parent as ViewGroup)
    }

    /**
     * Only hides: a non-blank text sets the value but never makes the parent visible again. Blank
     * text (whitespace only) counts the same as null.
     */
    private fun setTextOrHide(text: String?, tv: TextView, parent: View) {
        if (text == null || text.isBlank()) {
            parent.visibility = View.GONE
        } else {
            tv.text = text
        }
    }

    /**
     * Progress is counted in whole seconds since the playback start and truncated. For example,
     * pbTime = startTime + 12 500 gives 12.5, which becomes 12. walkPlayback must already exist.
     */
    private fun updateSeekbarProgress(pbTime: Long) {
        seekbarWalk.progress = ((pbTime - walkPlayback!!.startTime) / 1000.0).toInt()
    }

    /**
     * Moves each existing marker to x = distance along the track, with the point's speed,
     * elevation or acceleration as y and a formatted label, and then invalidates that chart.
     */
    private fun updateAxisViewsAtPosition(distance: Float, pop: PathPoint) {
        getContext()?.apply {
            speedLine?.let {
                it.update(
                    distance, pop.speed.toFloat(),
                    UnitConverter.formatSpeed(pop.speed, units).formatWithValue(this)
                )
                axisViewSpeed.invalidate()
            }

            elevationLine?.let {
                it.update(
                    distance, pop.elevation.toFloat(),
                    UnitConverter.formatMeters(pop.elevation, units).formatWithValue(this)
                )
                axisViewElevation.invalidate()
            }

            accLine?.let {
                it.update(
                    distance, pop.acceleration.toFloat(),
                    UnitConverter.formatAcceleration(pop.acceleration.toFloat(), units).formatWithValue(this)
                )
                axisViewAcc.invalidate()
            }
        }
    }

    private fun refreshPlayButton() {
        // Selected whenever playback is not running or is paused. For example, playing = true with
        // paused = false gives false, and any other combination gives true.
        btPlayWalk.isSelected = !playing || paused
    }

    /**
     * Fill the UI with content
     */
    private fun loadTrack(trackId: Long) {
        // root was hidden in onCreateView, and this makes it visible again before the asynchronous
        // load fills it.
        root.visibility = View.VISIBLE
        elevationContainer?.visibility = View.GONE

        loadTrackDetails(trackId)
    }

    /**
     * The row (the TextView's parent) becomes the click target and carries the TextView as its
     * tag. The request code recorded here comes back in onClick and again in onActivityResult.
     */
    private fun bindClickTarget(tv: TextView, reqCode: Int) {
        val parent = tv.parent as View
        parent.setTag(tv)
        parent.setOnClickListener(this)
        clickTargets[parent] = reqCode
    }

    /**
     * Used by menu item 6. It shows the export dialog for this one track (item type 2) inside this
     * fragment, whereas item 5 passes the same ids with "export_only" and shows the dialog in the
     * activity.
     */
    private fun showExportDialog() {
        val dialog = ExportDialogFragment()
        dialog.arguments = Bundle().apply {
            putInt("dbItemType", 2)
            putLongArray("dbItemIDs", longArrayOf(trackId))
        }
        DialogHelper.showDialog(this, dialog)
    }

    /**
     * Opens the whole track when segmentIndex is -1, otherwise only that segment. Does nothing
     * while the fragment is detached from an activity.
     */
    private fun showOnMap() {
        activity?.also { activity ->
            if (segmentIndex == -1) {
                TrackDatabase.showTrack(activity, trackId)
            } else {
                TrackDatabase.openTrackSegment(activity, trackId, segmentIndex)
            }
        }
    }

    /**
     * Adds the distance of every segment except the first as an extra x-axis label. For example,
     * three segments add two labels, and a single segment adds none.
     */
    private fun addSegmentLabels(axisView: AxisView, trackMetrics: TrackMetrics) {
        val list = trackMetrics.segments
        val size = list.size
        if (size > 1) {
            for (i in 1 until size) {
                axisView.xAxisExtraLabels.add(list[i].distance.toFloat())
            }
        }
    }

    /**
     * Requires loaded trackInfo and a context. The map preview is prepared and the collapse button
     * hidden before writing. The completion callback restores the button with the same timestamp
     * rule used after loading, then offers the PDF through UriFileDialogFragment, passing the
     * print flag so menu item 14 can print instead of only sharing.
     */
    private fun exportWalkPdf(print: Boolean = false) {
        val info = trackInfo ?: return
        val ctx = context ?: return
        mapFrag.prepareForExport()
        btCollapseExpandWalk.visibility = View.GONE
        val dir = AppStorageHelper.getCacheSubdir(ctx)
        // The name carries the current millisecond, so successive exports in the cache
        // subdirectory get distinct files.
        val fileName = "trackp_" + System.currentTimeMillis() + ".pdf"
        val file = File(dir, fileName)
        val writer = TrackPdfWriter()
        writer.write(
            ctx,
            TrackPdfWriter.Content(info, trackMetrics, elevationData, mapContainer, axisViewElevation, axisViewSpeed),
            file
        ) { pdfFile ->
            btCollapseExpandWalk.visibility = if (info.hasTimestamps()) View.VISIBLE else View.GONE
            val dialog = UriFileDialogFragment()
            dialog.arguments = Bundle().apply {
                putParcelable("furi", Uri.fromFile(pdfFile))
                putBoolean("print", print)
            }
            DialogHelper.showDialog(this, dialog)
        }
    }

    /**
     * Anti-aliased, round-joined stroke paint for the chart markers: blue for speed, red for
     * acceleration.
     */
    private fun createLinePaint(color: Int, strokeWidth: Float): Paint {
        val paint = Paint()
        paint.color = color
        paint.strokeWidth = strokeWidth
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 2f
        return paint
    }

    /**
     * Runs on user request, from the elevation button or menu item 8. Flipper child 0 shows while
     * the fetch is pending, child 1 once data arrives and child 2 when there is none.
     * elevationData is stored even when null, so menu item 22 follows the result.
     */
    private fun loadElevationProfile() {
        if (trackId != -1L) {
            viewflipperElevProfile.displayedChild = 0
            val ctx = requireContext()
            val elevationManager = ElevationManager.getOrCreate(ctx)
            elevationManager.fetchElevation(trackId, segmentIndex) { dataSet ->
                if (dataSet != null && dataSet.hasData()) {
                    axisViewElevation.setData(dataSet) { marker -> elevationLine = marker }
                    showElevationData(dataSet)
                    viewflipperElevProfile.displayedChild = 1
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }
                elevationData = dataSet
            }
        }
    }

    /**
     * Elevation already stored for this track or segment takes priority. Otherwise a data set is
     * built from the computed points, but only if the track has elevation and metrics exist; if
     * not, null is returned. Segment start indices are passed only when segmentIndex is below 1,
     * and the source code depends on whether the track was recorded. Called from the Default
     * dispatcher.
     */
    private fun loadElevationDataSet(trackInfo: TrackInfo): ElevationDataSet? {
        val stored = ElevationManager.getOrCreate(requireContext()).getStoredElevation(trackId, segmentIndex)
        if (stored != null) {
            return stored
        }
        val metrics = trackMetrics
        var dataSet: ElevationDataSet? = null
        if (trackInfo.hasElevation() && metrics != null) {
            val points = metrics.points
            dataSet = ElevationDataSet()
            val segmentStarts = if (segmentIndex < 1) trackMetrics?.segmentStartIndices else null
            dataSet.setPoints(points!!, segmentStarts)
            dataSet.setElevationSource(if (trackInfo.isRecorded()) 3 else 1)
        }
        return dataSet
    }

    /**
     * Does nothing when the TextView has no parent or its parent is not a ViewGroup.
     */
    private fun hideParent(tv: TextView) {
        val parent = tv.parent
        if (parent != null && parent is ViewGroup) {
            parent.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Created here because both the load coroutine and the walk playback format dates and
        // times through it.
        dateUtils = DateFormatter(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutRes.trackDetail, container, false)
        // Both keys are optional: without them trackId stays -1 and segmentIndex stays -1, meaning
        // the whole track.
        arguments?.run {
            if (containsKey("trackId")) {
                trackId = getLong("trackId")
            }
            if (containsKey("track.segment")) {
                segmentIndex = getInt("track.segment")
            }
        }

        root = v.findViewById(IdRes.root)
        mapContainer = v.findViewById(IdRes.mapContainer)
        // For a segment, the name, activity and description rows are hidden. For a whole track
        // they become clickable, with request codes 1601 (name), 1603 (activity) and 1602
        // (description).
        tvName = v.findViewById<TextView>(IdRes.tvName).apply {
            if (segmentIndex != -1) hideParent(this)
            else bindClickTarget(this, 1601)
        }
        tvDate = v.findViewById(IdRes.tvDate)
        tvActivity = v.findViewById<TextView>(IdRes.tvActivity).apply {
            if (segmentIndex != -1) hideParent(this)
            else bindClickTarget(this, 1603)
        }
        tvDesc = v.findViewById<TextView>(IdRes.tvDesc).apply {
            if (segmentIndex != -1) hideParent(this)
            else bindClickTarget(this, 1602)
        }
        tvDuration = v.findViewById(IdRes.tvDuration)
        tvDistance = v.findViewById(IdRes.tvDistance)
        tvStartTime = v.findViewById(IdRes.tvStartTime)
        tvSpeedMax = v.findViewById(IdRes.tvSpeedMax)
        tvSpeedAvg = v.findViewById(IdRes.tvSpeedAvg)
        tvAltMinMax = v.findViewById(IdRes.tvAltMinMax)
        tvAltGain = v.findViewById(IdRes.tvAltGain)
        tvAltLoss = v.findViewById(IdRes.tvAltLoss)
        tvPointsLabel = v.findViewById(IdRes.tvPointsLabel)
        tvPoints = v.findViewById(IdRes.tvPoints)
        viewflipperElevProfile = v.findViewById(IdRes.elevationFlipper)
        axisViewElevation = v.findViewById(IdRes.elevationView)
        // Starts on child 1; loadElevationProfile switches to child 0 while fetching, and child 2
        // marks missing data.
        viewflipperElevProfile.displayedChild = 1
        tvAltDataSource = v.findViewById(IdRes.tvAltDataSource)
        tvElevationXYScale = v.findViewById(IdRes.tvElevationXYScale)
        v.findViewById<Button>(IdRes.btElevation).setOnClickListener { onElevationClick() }

        axisViewSpeed = v.findViewById(IdRes.speedAxis)
        axisViewAcc = v.findViewById(IdRes.accAxis)

        val ctx = requireContext()
        // The cast throws if the child fragment is not a TileMapPreviewFragment. When
        // createMapConfig returns null, initMap is skipped.
        mapFrag = childFragmentManager.findFragmentById(IdRes.mapFragment) as TileMapPreviewFragment
        mapFrag.createMapConfig(ctx)?.apply {
            setShowZoomControls(false)
            setShowScaleBar(true)
            setShowCompass(true)
            setFollowLocation(true)
            mapFrag.initMap(ctx, this)
        }
        mapFrag.setListener(this)

        // Hidden during setup; loadTrack, called at the end of this method, makes it visible
        // again.
        root.visibility = View.GONE

        elevationContainer = v.findViewById(IdRes.elevationContainer)

        tvWalkTime = v.findViewById(IdRes.tvWalkTime)
        btCollapseExpandWalk = v.findViewById(IdRes.btCollapse)
        // Stays hidden until the load finds the track has timestamps, because walk playback is
        // built from timed points.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener { onCollapseClick() }

        btPlayWalk = v.findViewById(IdRes.btPlay)
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener { onPlayClick() }
        btSpeedMultiply = v.findViewById(IdRes.btSpeedMultiply)
        // Each tick advances playback by 50 ms times this factor, every 20 ms. With factor 4 that
        // is 200 ms of track time per 20 ms, about ten times real time.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = v.findViewById(IdRes.walkContainer)
        walkContainer.visibility = if (!expanded) View.GONE else View.VISIBLE

        seekbarWalk = v.findViewById(IdRes.seekbarWalk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Only drags by the user count. Scrubbing pauses playback, so the tick loop stops
            // after its current tick. Progress in seconds becomes an absolute time: progress 30
            // gives startTime + 30 000. The marker, label and time text follow, the map recentres
            // only in auto-centre mode or when the marker is off screen, and the chart markers
            // move.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    context?.also { ctx ->
                        paused = true
                        refreshPlayButton()

                        val seekTime = walkPlayback!!.startTime + progress * 1000
                        walkPlayback?.getPointAtTime(seekTime, pointOnPath)
                        tvWalkTime.text = dateUtils.formatTime(seekTime)
                        mapState?.position?.setFrom(pointOnPath.point)

                        val distString =
                            UnitConverter.formatDistance(pointOnPath.distance, units)
                                .formatWithValue(ctx)
                        showPointOnPathInfo(pointOnPath, distString)

                        if (mapState!!.isAutoCenter() || !mapState!!.isInView()) {
                            val mapHandler = mapFrag.getMapEventHandler()
                            mapHandler.setMapCenter(mapState!!.position)
                        }

                        mapFrag.getMapEventHandler().redraw()

                        updateAxisViewsAtPosition(pointOnPath.distance.toFloat(), pointOnPath)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Called synchronously, so the root becomes visible and the load coroutine starts before
        // the view is returned.
        loadTrack(trackId)

        return v
    }

    private fun onElevationClick() {
        loadElevationProfile()
    }

    /**
     * The pause branch runs only when this click leaves playing false and nothing had paused
     * playback yet. Every other case starts or resumes ticking from the current seek bar position.
     */
    private fun onPlayClick() {
        playing = !playing
        if (!playing && !paused) {
            paused = true
            tickHandler?.removeMessages(0)
            root.keepScreenOn = false
        } else {
            val playback = walkPlayback ?: return
            root.keepScreenOn = true
            // Resuming always continues from the seek bar, so a scrub while paused chooses the new
            // start point.
            playbackTime = playback.startTime + seekbarWalk.progress * 1000

            // A start within 2 s of the end rewinds to the beginning. For example, endTime − 1 000
            // restarts at startTime.
            if (abs(walkPlayback!!.endTime - playbackTime) < 2000L) {
                playbackTime = walkPlayback!!.startTime
            }

            if (tickHandler == null) {
                // The no-argument Handler binds to the calling thread's Looper, which is the main
                // thread here, so ticks may touch views directly.
                tickHandler = object : Handler() {

                    // Ends the loop: no further tick is queued, the button state is refreshed and
                    // the screen may sleep again.
                    private fun stopWalk() {
                        removeMessages(0)
                        playing = false
                        refreshPlayButton()
                        root.keepScreenOn = false
                    }

                    // Each tick reads the point at playbackTime and updates the time text, marker,
                    // label, seek bar, map centre and charts, then advances the clock by deltaT.
                    // It requeues itself after 20 ms while not paused and not past the end. Past
                    // the end it clamps to endTime and stops.
                    override fun handleMessage(msg: Message) {
                        // Once detached, the tick returns without requeuing, which ends the loop.
                        val ctx = context ?: return
                        val deltaT = btSpeedMultiply.multiplyFactor * 50

                        playback.getPointAtTime(playbackTime, pointOnPath)
                        tvWalkTime.text = dateUtils.formatTime(pointOnPath.time)

                        playback.getPointAtTime(playbackTime, pointOnPath)
                        mapState!!.position.setFrom(pointOnPath.point)

                        val distString = UnitConverter.formatDistance(pointOnPath.distance, units)
                            .formatWithValue(ctx)
                        showPointOnPathInfo(pointOnPath, distString)
                        updateSeekbarProgress(playbackTime)

                        mapFrag.getMapEventHandler().run {
                            // During playback the map always follows the marker, unlike scrubbing,
                            // which recentres only when needed.
                            setMapCenter(mapState!!.position)
                            redraw()
                        }
                        updateAxisViewsAtPosition(pointOnPath.distance.toFloat(), pointOnPath)

                        playbackTime += deltaT

                        if (!paused) {
                            if (playbackTime <= walkPlayback!!.endTime) {
                                tickHandler!!.sendEmptyMessageDelayed(0, 20L)
                                return
                            }
                            // Clamped so the seek bar ends exactly at its maximum instead of
                            // overshooting.
                            playbackTime = walkPlayback!!.endTime
                            updateSeekbarProgress(playbackTime)
                        }

                        stopWalk()
                    }
                }
            }

            // paused is cleared before the first message is queued; otherwise the first tick would
            // stop the loop at once.
            paused = false
            tickHandler?.sendEmptyMessage(0)
        }

        refreshPlayButton()
    }

    /**
     * Show all the data of the track with the given id.
     *
     * @param id The unique id of the track from the database.
     */
    private fun loadTrackDetails(id: Long) {
        val ctx = requireContext()
        val trackDb = TrackDatabase.getOrCreate(ctx)
        cancelled = false
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            mapFrag.getLoadingView().let { tv ->
                tv.text = getString(CommonStrings.loading)
                tv.visibility = View.VISIBLE
            }

            val (info: TrackInfo?, track: Track?) = withContext(Dispatchers.IO) {
                trackDb.getTrackInfo(id) to trackDb.getTrack(id, segmentIndex)
            }

            // A missing track, missing info or a destroyed view stops the load before any field is
            // set, so trackInfo stays null and the menu group stays hidden.
            if (track == null || info == null || cancelled) {
                return@launch
            }

            trackInfo = info
            route = track

            // mapState arrives through this callback; the seek bar and tick handler use it with
            // !!.
            mapFrag.showRoute(track, true, id, segmentIndex) { state -> mapState = state }

            val metrics = withContext(Dispatchers.Default) {
                TrackMetrics.compute(track, info)
            }
            trackMetrics = metrics

            activity?.title = StringHelper.concat(
                getString(CommonStrings.trackTitle), " \"",
                info.name ?: "", "\""
            )

            tvName.text = info.name
            setTextOrHideParent(info.activity, tvActivity)

            // Segments never show the track description.
            val trackDescription = if (segmentIndex == -1) info.description else null
            setTextOrHideParent(trackDescription, tvDesc)

            tvDate.text = dateUtils.formatDate(info.timestamp)

            // The computed duration wins. For a whole track, the stored duration is the fallback,
            // and the row is hidden when neither is positive. Either value is scaled by 1000
            // before formatting.
            val duration: String? = when {
                metrics.duration > 0 -> UnitConverter.formatElapsedTime(metrics.duration * 1000L)
                segmentIndex == -1 && info.duration > 0 ->
                    UnitConverter.formatElapsedTime(info.duration * 1000L)
                else -> null
            }
            setTextOrHideParent(duration, tvDuration)

            tvDistance.text = UnitConverter.formatDistance(metrics.distance, units).formatWithValue(ctx)

            // For a whole track with several segments, the label becomes "count/total" and the
            // value reads, for example, "840 / 3" for 840 points in 3 segments.
            val showPointsTotal = segmentIndex == -1 && info.segmentCount > 1
            if (showPointsTotal) {
                tvPointsLabel.text =
                    getString(StringRes.pointsCount) + "/" + getString(StringRes.pointsTotal)
            }
            tvPoints.text = if (!showPointsTotal){
                metrics.pointCount.toString()
            }else {
                "${metrics.pointCount} / ${max(1, info.segmentCount)}"
            }

            if (info.hasTimestamps()) {
                tvStartTime.text = dateUtils.formatTime(metrics.startTime)
            } else {
                hideParent(tvStartTime)
            }

            // Maximum speed is shown for imported tracks, or for recorded ones that carry or
            // derive speed; otherwise the row is hidden.
            val maxSpeedString = if (!info.isRecorded() || info.hasSpeed() || info.hasDerivedSpeed()) {
                UnitConverter.formatSpeed(metrics.maxSpeed, units).formatWithValue(ctx)
            } else {
                null
            }
            setTextOrHideParent(maxSpeedString, tvSpeedMax)

            val avgSpeedString = if (info.hasTimestamps()) {
                UnitConverter.formatSpeed(metrics.avgSpeed, units).formatWithValue(ctx)
            } else {
                null
            }
            setTextOrHideParent(avgSpeedString, tvSpeedAvg)

            // The charts and the elevation profile are set up only when there are more than two
            // points; otherwise the markers stay null.
            if (metrics.pointCount > 2) {
                if (info.isRecorded()) {
                    // Recorded tracks without speed or acceleration data get a unit label on that
                    // chart.
                    val label = "[${getString(StringRes.axisUnit)}]"
                    val textSize = resources.getDimension(DimenIds.axisLabelTextSize)
                    if (!info.hasSpeed() && !info.hasDerivedSpeed()) {
                        axisViewSpeed.setViewLabel(label)
                        axisViewSpeed.setViewLabelTextSize(textSize)
                    }

                    if (!info.hasAcceleration()) {
                        axisViewAcc.setViewLabel(label)
                        axisViewAcc.setViewLabelTextSize(textSize)
                    }
                }

                val markerRadius = resources.getDimension(Dimens.markerSize) / 2f
                val lineWidth = resources.getDimension(Dimens.lineWidth)

                // Kotlin groups this as (!cancelled && !isRecorded()) || hasDerivedSpeed() ||
                // hasSpeed(). When the condition fails, the whole chart container is hidden.
                if (!cancelled && !info.isRecorded() || info.hasDerivedSpeed() || info.hasSpeed()) {
                    addSegmentLabels(axisViewSpeed, metrics)
                    withContext(Dispatchers.Default) {
                        speedLine = Marker(ctx, createLinePaint(Color.BLUE, lineWidth), markerRadius)
                    }
                    axisViewSpeed.invalidate()
                } else {
                    (axisViewSpeed.parent as View).visibility = View.GONE
                }

                if (!cancelled && !info.isRecorded() || info.hasAcceleration()) {
                    addSegmentLabels(axisViewAcc, metrics)
                    withContext(Dispatchers.Default) {
                        accLine = Marker(ctx, createLinePaint(Color.RED, lineWidth), markerRadius)
                    }
                    axisViewAcc.invalidate()
                } else {
                    (axisViewAcc.parent as View).visibility = View.GONE
                }

                // Built on Default because it may compute a data set from every point.
                val elevationDataSet: ElevationDataSet? = withContext(Dispatchers.Default) {
                    loadElevationDataSet(info)
                }
                if (elevationDataSet != null && elevationDataSet.hasData()) {
                    // For a segment after the first, the x axis starts at the segment's start
                    // distance along the track.
                    if (segmentIndex > 0) {
                        axisViewElevation.xStartOffset = metrics.startDistance.toFloat()
                    }
                    axisViewElevation.setData(elevationDataSet) { marker -> elevationLine = marker }
                    showElevationData(elevationDataSet)
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }
                elevationData = elevationDataSet
            }
            // Only a live activity gets the collapse button and a menu refresh.
            // onPrepareOptionsMenu then shows the group because trackInfo is now set.
            if (ActivityState.isAlive(activity)) {
                btCollapseExpandWalk.visibility = if (info.hasTimestamps()) View.VISIBLE else View.GONE
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * All items share group 123 so onPrepareOptionsMenu can show or hide them together. The
     * numeric ids are dispatched in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(123, 1, 0, StringRes.menuShowMap)
        menu.add(123, 6, 0, StringRes.menuShare)
        menu.add(123, 5, 0, StringRes.menuExport)
        menu.add(123, 8, 0, StringRes.menuElevation)
        menu.add(123, 14, 0, R.string.menu_print)
        menu.add(123, 3, 0, R.string.edit)
        menu.add(123, 9, 0, R.string.menu_google_earth)
        menu.add(123, 11, 0, R.string.menu_map_image)
        menu.add(123, 12, 0, R.string.menu_pdf)
        menu.add(123, 21, 0, R.string.menu_delete_elevation)
        menu.add(123, 22, 0, R.string.menu_elevation_csv)
        menu.add(123, 23, 0, R.string.preview)
        menu.add(123, 24, 0, R.string.menu_track_list)
        menu.add(123, 4, 0, CommonStrings.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * The group stays hidden until trackInfo has loaded. Item 9 is enabled only for non-recorded
     * tracks, item 22 only with elevation data, and item 8 only with a track id, connectivity and
     * an elevation source other than 2.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.setGroupVisible(123, trackInfo != null)
        menu.findItem(9)?.apply { isEnabled = trackInfo?.isRecorded() == false }
        menu.findItem(22)?.isEnabled = elevationData != null
        menu.findItem(8)?.apply {
            val enabled = trackId != -1L &&
                ConnectivityHelper.isOnline(requireContext()) &&
                elevationData?.source != 2
            isEnabled = enabled
        }
    }

    private fun onCollapseClick() {
        playWalk()
    }

    /**
     * Needs metrics, info, at least two points and a context, and returns silently otherwise. The
     * first expansion builds the WalkPlayback on Default. It sets the seek bar maximum to the
     * duration in seconds rounded up (95 400 gives 96) and scrolls the map into view before
     * expanding. Later calls only toggle the panel.
     */
    private fun playWalk() {
        val metrics = trackMetrics ?: return
        val info = trackInfo ?: return
        val points = metrics.points ?: return
        if (points.size < 2) {
            return
        }
        val ctx = context ?: return

        if (!expanded && !walkActive) {
            val host = this
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    walkPlayback = WalkPlayback(points, ctx, info)
                }

                walkPlayback?.also { playback ->
                    tvWalkTime.text = dateUtils.formatTime(playback.startTime)

                    seekbarWalk.max = ceil(playback.duration / 1000.0).toInt()
                    walkActive = true

                    // When root is a ScrollView, it scrolls down by the gap between the map
                    // container's top and the root's top, and only when that gap is positive.
                    val rootView = host.root
                    if (rootView is ScrollView) {
                        val location = intArrayOf(0, 0)
                        rootView.getLocationOnScreen(location)
                        var top = location[1]

                        mapContainer.getLocationInWindow(location)
                        top = location[1] - top
                        if (top > 0) {
                            rootView.smoothScrollBy(0, top)
                        }
                    }
                    toggleWalkView()
                }
            }
        } else {
            toggleWalkView()
        }
    }

    /**
     * Collapsing pauses playback, fades the panel out and redraws the full route, which needs
     * route to be loaded. Expanding fades the panel in, zooms to the tiled layer's maximum level
     * and centres on the marker. In both cases the overlay's walk mode, a redraw and marker
     * visibility follow expanded.
     */
    private fun toggleWalkView() {
        expanded = !expanded
        refreshPlayButton()

        btCollapseExpandWalk.isSelected = expanded
        if (!expanded) {
            paused = true
            ViewAnimator2.fadeOut(activity, walkContainer)
            mapFrag.showRoute(route!!, true)
        } else {
            ViewAnimator2.showWithFade(activity, walkContainer)
            val mapHandler = mapFrag.getMapEventHandler()

            val layer = mapHandler.tiledMapLayer
            if (layer != null) {
                mapHandler.setZoomLevel(layer.maxZoomLevel)
            }
            mapState?.let { state ->
                mapHandler.setMapCenter(state.position)
            }
        }
        mapState?.setWalkMode(expanded)
        mapFrag.getMapEventHandler().redraw()
        setAxisViewsVisible(expanded)
    }

    /**
     * Results for the three edit request codes arrive here because onClick set this fragment as
     * the target. The name changes only when one is returned, and blank description or activity
     * text fades those rows out.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1601, 1602, 1603 -> {
                    data?.getStringExtra("name")?.also {
                        tvName.text = it
                    }
                    setOptionalText(data?.getStringExtra("desc"), tvDesc)
                    setOptionalText(data?.getStringExtra("activity"), tvActivity)
                }
            }
        }
    }

    /**
     * An unregistered view falls back to 1603. The request code is translated into the "fcsd"
     * value 0, 1 or 2 for the options dialog.
     */
    override fun onClick(v: View) {
        val reqCode = clickTargets[v] ?: 1603
        val f = TrackOptionsFragment()
        f.arguments = Bundle().apply {
            putLong("track_id", trackId)
            putInt(
                "fcsd",
                when (reqCode) {
                    1601 -> 0
                    1602 -> 1
                    1603 -> 2
                    else -> 0
                }
            )
        }
        f.setTargetFragment(this, reqCode)
        DialogHelper.showDialog(this, f)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                showOnMap()
                return true
            }

            3 -> {
                // Opens the track editor for the whole track id, even when a segment is shown.
                val i = Intent(activity, EditTrackActivity::class.java)
                i.putExtra("trackId", trackId)
                startActivity(i)
                return true
            }

            4 -> {
                // A confirmation dialog for deletion; it carries action 4, and the dialog itself
                // handles the answer.
                val fragment = ConfirmDialog()
                fragment.arguments = Bundle().apply {
                    putString("title", getString(CommonStrings.delete))
                    putString("msg", getString(StringRes.confirmDelete))
                    putString("bt.pos.txt", getString(CommonStrings.delete))
                    putInt("action", 4)
                }
                DialogHelper.showDialog(this, fragment)
                return true
            }

            5 -> {
                val frag: DialogFragment = ExportDialogFragment()
                frag.arguments = Bundle().apply {
                    putBoolean("export_only", true)
                    putInt("dbItemType", 2)
                    putLongArray("dbItemIDs", longArrayOf(trackId))
                }
                DialogHelper.showDialogInActivity(activity, frag)
                return true
            }

            6 -> {
                showExportDialog()
                return true
            }

            8 -> {
                loadElevationProfile()
                return true
            }

            9 -> {
                try {
                    // Exports and shares only when that package is installed, otherwise it offers
                    // installation. Any exception is reported, and the item is still consumed.
                    if (AppStorageHelper.isPackageInstalled(requireContext(), "com.google.earth")) {
                        TrackDatabase.exportAndShare(requireActivity(), trackId)
                    } else {
                        val fragment: DialogFragment = EarthInstallDialog()
                        fragment.show(childFragmentManager, EarthInstallDialog()::class.java.name)
                    }

                } catch (e: Exception) {
                    Logger.report(e)
                }
                return true
            }

            11 -> {
                // Captures the map container as a bitmap on the main thread and passes it to the
                // dialog in its arguments bundle.
                CoroutineScope(Dispatchers.Main).launch {
                    val bitmap: Bitmap? = mapContainer.drawToBitmap()
                    if (bitmap != null) {
                        val dialog = BitmapDialogFragment()
                        dialog.arguments = Bundle().apply { putParcelable("bmp", bitmap) }
                        DialogHelper.showDialog(this@TrackDetailFragment, dialog)
                    }
                }
                return true
            }

            12 -> {
                exportWalkPdf()
                return true
            }

            14 -> {
                exportWalkPdf(true)
                return true
            }

            // On success the elevation flipper switches to its no-data child; otherwise a toast
            // says there was nothing to delete.
            21 -> {
                val ctx = requireContext()
                if (ElevationManager.getOrCreate(ctx)
                        .deleteElevation(trackId, segmentIndex)
                ) {
                    Toast.makeText(context, "Elevation data deleted", Toast.LENGTH_SHORT).show()
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            22 -> {
                // elevationData is dereferenced with !!; onPrepareOptionsMenu enables this item
                // only while it is non-null.
                val dir = AppStorageHelper.getTracksDir(requireContext())
                val csvFile = ElevationCsvWriter.write(
                    elevationData!!, dir, "elevation.csv"
                )
                val frag = UriFileDialogFragment()
                frag.arguments =
                    Bundle().apply { putParcelable("furi", Uri.fromFile(csvFile)) }
                DialogHelper.showDialogInActivity(activity, frag)
                return true
            }

            23 -> {
                // The preview gets the current centre and zoom, plus the default layer id from
                // shared preferences when the map has a tiled layer. Item type 1 means a whole
                // track; type 2 means a segment and also passes its index.
                val i = Intent(activity, MapPreviewActivity::class.java)
                val mapHandler = mapFrag.getMapEventHandler()
                mapHandler.tiledMapLayer?.also { tml ->
                    i.putExtra("layer_id", androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("map.layer.id", -1L))
                }
                i.putExtra("map_center", mapHandler.getMapCenter())
                i.putExtra("zoom", mapHandler.zoomLevel)
                if (segmentIndex == -1) {
                    i.putExtra("item_type", 1)
                } else {
                    i.putExtra("item_type", 2)
                    i.putExtra("segment", segmentIndex)
                }
                i.putExtra("item_id", trackId)
                startActivity(i)
                return true
            }

            24 -> {
                // The track list opens only when the database still returns this track with its
                // segments.
                if (TrackDatabase.getOrCreate(requireContext())
                        .getTrackWithSegments(trackId) != null
                ) {
                    ActivityRegistry.get(requireContext()).openTrackList()
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A confirmed tap on the map preview opens the full map, just like menu item 1.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        showOnMap()
        return true
    }

    /**
     * Cancelling stops the load coroutine at its next suspension point, and the flag covers the
     * checks made after the IO read.
     */
    override fun onDestroyView() {
        loadJob?.cancel()
        cancelled = true
        super.onDestroyView()
    }

    /**
     * Stops queued ticks and marks playback paused and stopped. Dropping the handler means the
     * next play creates a fresh one.
     */
    override fun onPause() {
        tickHandler?.also {
            it.removeMessages(0)
            paused = true
            playing = false
            refreshPlayButton()
            tickHandler = null
        }
        super.onPause()
    }

    companion object
}

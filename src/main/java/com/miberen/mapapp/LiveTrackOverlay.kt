/*
 * Draws the track being recorded as a line on the map. Each new location is added to an in-memory
 * point list. When the list holds more than 100 points, it is handed to an async TrackDataBatch
 * built from the previous batch. The finished batch comes back through onSourceChanged, which
 * makes it the pending batch and cuts the list down to that batch's last point. draw renders the
 * live list and the pending batch, then the start icon and, while paused, a separate segment
 * layer.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.geo.CoordinateFormats
import app.geo.Logger
import app.geo.TrackDataBatch
import app.waypoints.MapOverlay
import app.waypoints.TrackOverlay
import app.routes.TrackViewModel
import kotlin.math.min
import sensors.BoundingBox
import sensors.GeoPoint
import sensors.NetworkInfo2
import sensors.ScreenPoint

class LiveTrackOverlay(ctx: Context, lineColor: Int, lineWidth: Float, trackIconStart: MapIconProvider.IconEntry) : LocationTrackerBase(ctx), TrackDataBatch.TrackDataListener {
    /**
     * Set only by updateForPause; while true, draw also renders the segment layer.
     */
    private var paused = false
    private var showStartIcon = true
    private val trackPoints = ArrayList<GeoPoint>()
    /**
     * Latest processed batch: replaced in onSourceChanged and dropped by updateForPause.
     */
    private var pendingData: TrackDataBatch? = null
    private val pointFilter = CoordinateFormats()

    private val linePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = lineColor
        strokeWidth = lineWidth
        strokeCap = Paint.Cap.ROUND
    }
    private var startPoint: GeoPoint? = null
    /**
     * Reused projection buffers so draw allocates no points; screenEnd is also used to place the
     * start icon.
     */
    private val screenEnd = ScreenPoint(0f, 0f)
    private val visibleBounds = BoundingBox()
    private val screenStart = ScreenPoint(0f, 0f)
    private val trackIcon: MapIconProvider.MapIcon?
    private val segmentLayerLazy = lazy {
        TrackOverlay(
            appContext,
            MapIconProvider.IconEntry.TrackSegmentStart, MapIconProvider.IconEntry.TrackSegmentEnd,
            lineColor,
            lineWidth
        )
    }

    init {
        trackIcon = MapIconProvider(ctx).getIcon(trackIconStart)
    }

    override fun onSourceChanged(pdg: TrackDataBatch) {
        synchronized(trackPoints) {
            trackPoints.clear()
            // The batch's last point becomes the first live point, so the live line continues from
            // where the batch ends without a gap.
            val batchPoints = pdg.getPoints(0, 1f)
            if (batchPoints.isNotEmpty()) {
                trackPoints.add(0, batchPoints.last())
            }
        }

        if (pendingData != null) {
            pendingData?.apply {
                synchronized(this) {
                    pendingData = pdg
                }
            }
        } else pendingData = pdg
    }

    override fun draw(canvas: Canvas, mapView: MapViewHolder, drawTarget: MapOverlay.DrawTarget, matrix: Matrix?) {
        System.currentTimeMillis()

        // The view area fills visibleBounds, which is used both to cull segments and to test
        // whether the start icon is visible.
        mapView.getViewBounds(visibleBounds)

        drawLivePoints(canvas, mapView, visibleBounds)

        // The batch is drawn at the view's EPSG:3857-adjusted zoom and base scale.
        drawPendingData(canvas, mapView, visibleBounds, mapView.zoomLevelAdjustedToEPSG3857)

        if (isVisible && showStartIcon) {
            startPoint?.apply {
                if (visibleBounds.contains(this)) {
                    mapView.geoToScreen(this, screenEnd)
                    trackIcon?.draw(canvas, screenEnd)
                }
            }
        }

        if (paused) {
            getSegmentLayer().draw(canvas, mapView, drawTarget, matrix)
        }
    }

    /**
     * Draws a zigzag line across the canvas with the track paint.
     *
     * @param canvas The canvas to draw into
     */
    override fun drawStylePreview(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val cw = w / 2f
        val ch = h / 2f
        // Example for a 200x100 canvas: cw=100, ch=50, lawSize=6.25, arrowHalfSize=25, giving
        // lines (6.25,93.75)->(75,25)->(125,75)->(193.75,6.25).
        val lawSize = min(cw, ch) / 8f
        val min = min(w, h)
        val arrowHalfSize = min / 4f
        canvas.drawLine(lawSize, h - lawSize, cw - arrowHalfSize, ch - arrowHalfSize, linePaint)
        canvas.drawLine(cw - arrowHalfSize, ch - arrowHalfSize, cw + arrowHalfSize, ch + arrowHalfSize, linePaint)
        canvas.drawLine(cw + arrowHalfSize, ch + arrowHalfSize, w - lawSize, lawSize, linePaint)
    }

    override fun onLocationUpdate(loc: Location, networkInfo: NetworkInfo2?, addPoint: Boolean) {
        // active is false while fetchTrackAsync loads, so fixes that arrive then are dropped.
        if (!active) return

        if (addPoint) {
            val gp = GeoPoint(loc.latitude, loc.longitude)
            // The first point added after a reset becomes the start point.
            if (startPoint == null) startPoint = gp
            synchronized(trackPoints) {
                trackPoints.add(gp)

                // Reaching 101 points starts a flush while the lock is still held.
                if (trackPoints.size > 100) flushPoints()
            }
        }
    }

    private fun drawPendingData(c: Canvas, mapView: MapViewHolder, bbox: BoundingBox, zoom: Int) {
        val tdb = pendingData
        // Nothing is drawn until the batch is ready, has bounds and those bounds overlap the view.
        if (tdb != null && tdb.isReady() && tdb.getBounds() != null && bbox.intersects(tdb.getBounds()!!)) {
            synchronized(tdb) {
                val list = tdb.getPoints(zoom, mapView.baseScale)
                synchronized(list) {
                    drawPolyline(c, mapView, bbox, list)
                }
            }
        }
    }

    private fun drawLivePoints(canvas: Canvas, mapView: MapViewHolder, bounds: BoundingBox) {
        synchronized(trackPoints) {
            drawPolyline(canvas, mapView, bounds, trackPoints)
        }
    }

    private fun drawPolyline(c: Canvas, mapView: MapViewHolder, bbox: BoundingBox, list: ArrayList<GeoPoint>) {
        synchronized(list) {
            val size = list.size
            // One point or none makes no segment.
            if (size < 2) return

            // after a skipped segment screenStart is stale, so the start point is projected again
            var noSegmentSkipped = true
            var gpStart = list[0]
            mapView.geoToScreen(gpStart, screenStart)
            // Once any segment is skipped, noSegmentSkipped stays false, so every later visible segment projects
            // its start again.
            for (i in 1 until size) {
                val gpEnd = list[i]
                if (pointFilter.isSegmentVisible(gpStart, gpEnd, bbox)) {
                    if (!noSegmentSkipped) mapView.geoToScreen(gpStart, screenStart)
                    mapView.geoToScreen(gpEnd, screenEnd)
                    c.drawLine(screenStart.x, screenStart.y, screenEnd.x, screenEnd.y, linePaint)
                    // Reusing the end point's projection spares projecting the next start again.
                    screenStart.set(screenEnd)
                } else noSegmentSkipped = false
                gpStart = gpEnd
            }

        }
    }

    private fun flushPoints() {
        // The live points are processed off the draw path and the result returns to this overlay
        // through onSourceChanged.
        TrackDataBatch(pendingData, true).processAsync(trackPoints, this)
    }

    override fun setColor(color: Int) {
        linePaint.color = color
    }

    override fun setLineWidth(width: Float) {
        linePaint.strokeWidth = width
    }

    override fun setShowStartIcon(show: Boolean) {
        showStartIcon = show
    }

    /**
     * A status change recolours the line.
     */
    override fun onStatusChange(color: Int) {
        linePaint.color = color
    }

    /**
     * The accuracy value is used directly as the stroke width.
     */
    override fun onAccuracyChange(accuracy: Float) {
        linePaint.strokeWidth = accuracy
    }

    fun updateForPause() {
        Logger.i("LiveTRackOverlay2#updateForTrackPaused")
        val dbh = TrackViewModel.getInstance(appContext)
        val curTrack = dbh.getRecordingTrack()
        // Only a paused recording track triggers a change: the segment layer takes the track in
        // the current colour, and the live points, start point and batch are dropped so only that
        // layer shows.
        if (curTrack != null && curTrack.isPaused()) {
            getSegmentLayer().setTrack(curTrack, linePaint.color)
            paused = true
            trackPoints.clear()
            startPoint = null
            pendingData = null
        }
    }

    fun fetchTrackAsync() {
        Logger.i("LiveTrackOverlay2#fetchTrackdataAsynchron")
        // Clearing active blocks onLocationUpdate during the load; the finally block restores it
        // even if a query throws.
        active = false
        object : Thread() {
            override fun run() {
                try {
                    // points of the live track are stored under this id
                    val trackId = 64558L
                    val dbh = TrackViewModel.getInstance(appContext)
                    val track = dbh.getRecordingTrack()
                    val points: List<GeoPoint>?
                    if (track == null) {
                        points = dbh.getTrackLatLngs(trackId)
                    } else {
                        getSegmentLayer().setTrack(track, linePaint.color)
                        val maxStopId = dbh.queryMaxStopId(trackId)
                        Logger.i("tp seg max id: $maxStopId")
                        points = dbh.queryLatLngs("track_id=? AND _id>?",
                                arrayOf(trackId.toString(), maxStopId.toString()), null)
                    }
                    if (points != null) {
                        TrackDataBatch().processAsync(points, this@LiveTrackOverlay)
                        // A single loaded point sets no start point.
                        if (points.size > 1) startPoint = points.first()
                    }
                } finally {
                    active = true
                }
            }
        }.start()
    }

    fun setTrackPoints(list: List<GeoPoint>) {
        // The given list fully replaces the live points.
        trackPoints.clear()
        trackPoints.addAll(list)
        // An empty list leaves no start point.
        startPoint = list.firstOrNull()
    }

    private fun getSegmentLayer(): TrackOverlay {
        return segmentLayerLazy.value
    }

    companion object
}

/** The live track drawn as a plain line, under the name the overlay manager uses. */
typealias LiveTrackOverlay2 = LiveTrackOverlay

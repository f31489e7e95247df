/*
 * Binds waypoint rows in a list. Markers get a fixed icon that can be clicked; other waypoints get
 * a photo thumbnail or a type icon, plus time, stored length, coordinates and elevation. Formatted
 * strings are memoized in caches keyed by timestamp or waypoint id, and this adapter never clears
 * them. Thumbnails are decoded on the IO dispatcher into bitmapCache, and pendingIds marks loads
 * already in flight. A finished load calls notifyDataSetChanged, so the next bind takes the bitmap
 * from the cache. setCurrentLocation only stores a location, and whether it is null decides if
 * lengths show on later binds.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ThumbnailSizeProvider
import app.geo.BitmapCache
import app.geo.DateFormatter
import app.geo.Logger
import app.geo.MeasureValue
import app.geo.PhotoHelper
import app.geo.UnitConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.WaypointDatabase
import sensors.Waypoint
import h2.StringUtils
import theme.CommonStrings
import java.io.File

/**
 * ListView Adapter for Waypoints
 *
 */
class WaypointListAdapter(
    private val ctx: Context,
    private val inflater: LayoutInflater,
    private val layoutResId: Int,
    wayPoints: ArrayList<Waypoint>,
) : BaseRouteAdapter<Waypoint>(ctx, wayPoints) {
    /**
     * Uses the default waypoint row layout.
     */
    constructor(ctx: Context, inflater: LayoutInflater, wayPoints: ArrayList<Waypoint>) : this(ctx, inflater, LayoutRes.waypointListItem, wayPoints)

    private var currentLocation: Location? = null

    /**
     * Keyed by timestamp, so waypoints with equal times share one formatted string.
     */
    private val timeCache = HashMap<Long, String>()
    private val lengthCache = LongSparseArray<String>()
    /**
     * Keyed by waypoint id. get returns null both for a missing key and for a stored null, so a
     * null formatting result is recomputed on each bind.
     */
    private val coordCache = LongSparseArray<String?>()

    private val bitmapCache = BitmapCache(ctx)
    private val coordFormatter = CoordFormatFactory.createFromDefaultPrefs(ctx)
    private val iconResolver = MapIconProvider(ctx)
    private val distanceFormatter = MeasureValue()

    /**
     * Bound to the main dispatcher, so code after withContext, including cache writes and
     * notifyDataSetChanged, runs on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val photoRepository = WaypointDatabase.getInstance(ctx)

    // ids of waypoints whose thumbnail is currently being loaded
    private val pendingIds = HashSet<Long>()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        val holder: ViewHolder

        // A recycled row keeps its ViewHolder in the tag, which saves repeating the findViewById
        // lookups.
        if (convertView == null) {
            v = inflater.inflate(layoutResId, parent, false)

            holder = ViewHolder().apply {
                icon = v.findViewById(IdRes.icon)
                name = v.findViewById(IdRes.name)
                desc = v.findViewById(IdRes.desc)
                time = v.findViewById(IdRes.time)
                dist = v.findViewById(IdRes.dist)
                coord = v.findViewById(IdRes.coord)
                elev = v.findViewById(IdRes.elev)
                iconCloud = v.findViewById(IdRes.iconCloud)
            }
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        val wp = getItem(position) as Waypoint
        val wpLoc = wp.location

        holder.name.text = wp.name

        val isMarker = wp.isMarker
        if (isMarker) {
            holder.icon.setImageResource(DrawableIds.markerIcon)

            // The click handler is attached only if a listener exists at bind time.
            if (listener != null) holder.icon.setOnClickListener { iconView -> onIconClick(wp, iconView) }
        } else {
            // Try to display a photo thumbnail; if not, we get the marker image
            if (!bindThumbnail(wp, holder.icon)) {
                val mapIcon = iconResolver.getIcon(wp.type)
                if (mapIcon != null) holder.icon.setImageResource(mapIcon.resId) else holder.icon.setImageDrawable(null)
            }
            // Clears the click handling a recycled marker row may have left behind.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        // time
        if (!isMarker) {
            val time = wpLoc.time
            var s = timeCache[time]
            if (s == null) {
                s = DateFormatter.formatTime(time)
                timeCache[time] = s
            }
            holder.time.text = s
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        // desc
        val desc = wp.description
        if (desc != null && !StringUtils.isBlank(desc)) {
            holder.desc.text = desc
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        val appCtx = context.applicationContext

        // stored length, only shown when a current location is known
        if (!isMarker && currentLocation != null) {
            // The length property is cast to Float and formatted once per waypoint id. If the
            // property is absent, distStr stays null and the field is shown empty.
            var distStr: String? = lengthCache[wp.getId()]
            if (distStr == null && wp.getProperty("length") != null) {
                val fLen = wp.getProperty("length") as Float
                distStr = UnitConverter.formatDistanceAuto(fLen.toDouble(), distanceFormatter)
                    .formatWithValue(appCtx)
                lengthCache.put(wp.getId(), distStr)
            }
            holder.dist.text = distStr
            holder.dist.visibility = View.VISIBLE
        } else {
            holder.dist.visibility = View.GONE
        }

        // coordinates
        if (!isMarker) {
            var coordStr = coordCache[wp.getId()]
            if (coordStr == null) {
                coordStr = coordFormatter.formatLocationWithType(appCtx, wpLoc)
                coordCache.put(wp.getId(), coordStr)
            }
            holder.coord.text = coordStr
            holder.coord.visibility = View.VISIBLE
        } else {
            holder.coord.visibility = View.GONE
        }

        // elevation
        if (!isMarker && wp.hasElevation()) {
            holder.elev.text = "${context.getString(CommonStrings.elevation)}: ${
                UnitConverter.formatMeters(
                    wp.elevation,
                    distanceFormatter
                ).formatWithValue(appCtx)
            }"
            holder.elev.visibility = View.VISIBLE
        } else {
            holder.elev.visibility = View.GONE
        }

        // A cloudId of -1 hides the cloud icon; any other id shows it.
        holder.iconCloud.visibility = if (wp.cloudId == -1L) View.GONE else View.VISIBLE

        return v
    }

    private fun onIconClick(wp: Waypoint, view: View) {
        listener?.onItemAction(wp)
    }

    /**
     * Returns true only when a cached bitmap was set on imgView. Each call queries photoRepository
     * on the calling thread and uses only the first photo. A missing file, a cache miss or an
     * in-flight load all return false.
     */
    private fun bindThumbnail(wp: Waypoint, imgView: ImageView): Boolean {
        // Already loading in background? View will keep default icon
        if (pendingIds.contains(wp.getId())) return false

        val containedPhotos = photoRepository.getPhotos(wp.getId())
        if (containedPhotos.isNotEmpty()) {
            val photoInfo = containedPhotos.first()
            val photoFile = File(photoInfo.path)
            Logger.i("${wp.name} : containsPhoto $photoFile")
            if (photoFile.exists()) {
                var thumb = bitmapCache.get(wp.getId().toString())
                if (thumb == null) {
                    imgView.tag = wp.getId()
                    startThumbnailLoad(ctx, wp.getId(), photoFile, bitmapCache)
                } else {
                    imgView.setImageBitmap(thumb)
                    return true
                }
            }
        }
        return false
    }

    private fun startThumbnailLoad(context: Context, wpId: Long, photoFile: File, bitmapCache: BitmapCache) {
        // Marking the id before launching stops later binds of the same waypoint from starting a
        // second decode while this one runs.
        synchronized(pendingIds) { pendingIds.add(wpId) }
        scope.launch {
            val thumb = withContext(Dispatchers.IO) {
                PhotoHelper.loadThumbnail(
                    context,
                    photoFile,
                    "thumb_wp_",
                    ThumbnailSizeProvider.sizeFor(context)
                )
            }
            // A null result stores nothing and skips the refresh; since the id is released below,
            // a later bind tries the load again.
            if (thumb != null) {
                bitmapCache.put(wpId.toString(), thumb)
                // Rebinds the visible rows, and bindThumbnail then finds this bitmap in the cache.
                notifyDataSetChanged()
            }
            synchronized(pendingIds) { pendingIds.remove(wpId) }
        }
    }

    fun setCurrentLocation(loc: Location?) {
        currentLocation = loc
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated.
     */
    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }
}

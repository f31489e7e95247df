package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import sensors.ScreenPoint

/**
 * The icons the map draws for waypoints and track ends: each [IconEntry] has an id (stored with a
 * waypoint), a drawable, and an anchor (the point of the icon that sits on its position).
 */
class MapIconProvider(ctx: Context) {

    private val appContext = ctx.applicationContext
    private val icons = HashMap<IconEntry, MapIcon>()
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xcc1565c0.toInt()
        strokeWidth = 3 * ctx.resources.displayMetrics.density
    }

    enum class IconCategory(val id: Int) {
        Waypoint(0), Track(1);

        companion object {
            @JvmStatic
            fun fromId(id: Int): IconCategory? = entries.firstOrNull { it.id == id }
        }
    }

    enum class IconEntry(val iconId: Int, val resId: Int, val category: IconCategory) {
        WaypointRed(0, R.drawable.mapicon_wp_red, IconCategory.Waypoint),
        WaypointOrange(1, R.drawable.mapicon_wp_orange, IconCategory.Waypoint),
        WaypointYellow(2, R.drawable.mapicon_wp_yellow, IconCategory.Waypoint),
        WaypointGreen(3, R.drawable.mapicon_wp_green, IconCategory.Waypoint),
        WaypointBlue(4, R.drawable.mapicon_wp_blue, IconCategory.Waypoint),
        WaypointPurple(5, R.drawable.mapicon_wp_purple, IconCategory.Waypoint),
        WaypointBlack(6, R.drawable.mapicon_wp_black, IconCategory.Waypoint),
        Flag(7, R.drawable.mapicon_wp_flag, IconCategory.Waypoint),
        Camp(8, R.drawable.mapicon_wp_camp, IconCategory.Waypoint),
        Peak(9, R.drawable.mapicon_wp_peak, IconCategory.Waypoint),
        Water(10, R.drawable.mapicon_wp_water, IconCategory.Waypoint),
        Poi(11, R.drawable.mapicon_wp_poi, IconCategory.Waypoint),
        Recorded(12, R.drawable.mapicon_wp_recorded, IconCategory.Waypoint),
        TrackStart(100, R.drawable.mapicon_track_start, IconCategory.Track),
        TrackEnd(101, R.drawable.mapicon_track_end, IconCategory.Track),
        TrackSegmentStart(102, R.drawable.mapicon_segment_start, IconCategory.Track),
        TrackSegmentEnd(103, R.drawable.mapicon_segment_end, IconCategory.Track);

        companion object {
            fun fromId(id: Int): IconEntry? = entries.firstOrNull { it.iconId == id }
        }
    }

    object IconCategoryLookup {
        @JvmStatic
        fun entriesFor(category: IconCategory): List<IconEntry> = IconEntry.entries.filter { it.category == category }

        @JvmStatic
        fun getIcons(category: IconCategory): List<IconEntry> = entriesFor(category)
    }

    /**
     * An icon ready to draw: [anchorX]/[anchorY] are fractions of its size (0.5/0.5 = centre on the
     * position), [offsetY] moves a label below it further down.
     */
    class MapIcon(val entry: IconEntry, private val drawable: Drawable, private val w: Int, private val h: Int) {
        val iconId: Int get() = entry.iconId
        val resId: Int get() = entry.resId
        val iconResId: Int get() = entry.resId
        val drawableResId: Int get() = entry.resId

        @get:JvmName("iconResValue")
        val iconRes: Int get() = entry.resId

        fun getIconRes(): Int = entry.resId

        fun width(): Float = w.toFloat()

        fun height(): Float = h.toFloat()

        fun anchorX(): Float = 0.5f

        fun anchorY(): Float = 0.5f

        fun offsetY(): Float = 0f

        /** Draws the icon with its anchor on [x]/[y], [scale] times its size. */
        fun draw(canvas: Canvas, x: Float, y: Float, scale: Float = 1f) {
            val dw = w * scale
            val dh = h * scale
            val left = x - dw * anchorX()
            val top = y - dh * anchorY()
            drawable.setBounds(left.toInt(), top.toInt(), (left + dw).toInt(), (top + dh).toInt())
            drawable.draw(canvas)
        }

        fun draw(canvas: Canvas, p: ScreenPoint) = draw(canvas, p.x, p.y)
    }

    /** The icon of [entry]; null if its drawable can't be loaded. */
    fun getIcon(entry: IconEntry): MapIcon? = icons[entry] ?: ContextCompat.getDrawable(appContext, entry.resId)?.let { d ->
        val density = appContext.resources.displayMetrics.density
        val w = if (d.intrinsicWidth > 0) d.intrinsicWidth else (24 * density).toInt()
        val h = if (d.intrinsicHeight > 0) d.intrinsicHeight else (24 * density).toInt()
        MapIcon(entry, d.mutate(), w, h).also { icons[entry] = it }
    }

    /** The icon stored under [iconId] (a waypoint's icon id); null for an unknown id. */
    fun getIcon(iconId: Int): MapIcon? = IconEntry.fromId(iconId)?.let { getIcon(it) }

    fun getIconById(iconId: Int): MapIcon? = getIcon(iconId)

    fun iconFor(iconId: Int): MapIcon? = getIcon(iconId)

    fun getMapMarkerProvider(iconId: Int): MapIcon? = getIcon(iconId)

    fun draw(canvas: Canvas, entry: IconEntry, x: Float, y: Float) {
        getIcon(entry)?.draw(canvas, x, y)
    }

    /**
     * Draws the icon of [iconId] (the first waypoint icon for an unknown id) at [x]/[y], [scale]
     * times its size; [chooseIcon] marks it as the chosen one with a ring around it.
     */
    fun draw(canvas: Canvas, iconId: Int, x: Float, y: Float, scale: Float, chooseIcon: Boolean) {
        val icon = getIcon(iconId) ?: getIcon(IconEntry.WaypointRed) ?: return
        icon.draw(canvas, x, y, scale)
        if (chooseIcon) {
            val r = maxOf(icon.width(), icon.height()) * scale * 0.75f
            canvas.drawCircle(x - (icon.anchorX() - 0.5f) * icon.width() * scale, y - (icon.anchorY() - 0.5f) * icon.height() * scale, r, focusPaint)
        }
    }
}

/** The waypoint icon styles by name. */
object WaypointIcons {
    enum class Style(val entry: MapIconProvider.IconEntry) {
        WAYPOINT_RED(MapIconProvider.IconEntry.WaypointRed),
        WAYPOINT_ORANGE(MapIconProvider.IconEntry.WaypointOrange),
        WAYPOINT_GREEN(MapIconProvider.IconEntry.WaypointGreen),
        WAYPOINT_BLUE(MapIconProvider.IconEntry.WaypointBlue);

        val iconId: Int get() = entry.iconId
    }
}

/** The tracking menu item's icon for a tracking state (bits 128 = recording, 256 = paused). */
object TrackingIcons {
    @JvmStatic
    fun getStatusIcon(trackingState: Int): Int = when {
        trackingState and TrackingService.STATE_RECORDING_PAUSED != 0 -> R.drawable.tracking_status_paused
        trackingState and TrackingService.STATE_RECORDING != 0 -> R.drawable.tracking_status_recording
        else -> R.drawable.tracking_status_idle
    }
}

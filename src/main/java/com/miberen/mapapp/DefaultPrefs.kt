package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import app.geo.Logger
import com.miberen.mapapp.ui.SeekBarHelper
import theme.Colors
import theme.Dimens

/**
 * Defaults for preferences.
 *
 */
class DefaultPrefs private constructor(ctx: Context) {

    /**
     * Values are Int (seek bar progress or color), Float or Boolean; putDefault can only write
     * these three types.
     */
    private val defaults: HashMap<String, Any>

    init {
        val res = ctx.resources

        defaults = HashMap()

        // Widths are stored as seek bar progress between the min and max dimensions, not as
        // pixels; the getters turn them back with progressToValue.
        defaults["pref_loc_overlay_style_line_width_int"] = SeekBarHelper.valueToProgress(res.getDimension(DimenIds.locOverlayLineWidth), res.getDimension(DimenIds.locOverlayLineWidthMin), res.getDimension(DimenIds.locOverlayLineWidthMax))
        defaults["pref_loc_overlay_style_color"] = ContextCompat.getColor(ctx, Colors.locOverlayColor)

        defaults["pref_live_track_style_line_width_int"] = SeekBarHelper.valueToProgress(res.getDimension(DimenIds.liveTrackLineWidth), res.getDimension(DimenIds.liveTrackLineWidthMin), res.getDimension(DimenIds.liveTrackLineWidthMax))
        defaults["pref_live_track_style_color"] = ContextCompat.getColor(ctx,ColorIds.liveTrackColor)
        defaults["pref_live_track_style_type_bc"] = false

        defaults["pref_track_style_line_width_int"] = SeekBarHelper.valueToProgress(res.getDimension(DimenIds.trackLineWidth), res.getDimension(DimenIds.trackLineWidthMin), res.getDimension(DimenIds.trackLineWidthMax))
        defaults["pref_track_style_color"] = ContextCompat.getColor(ctx,ColorIds.trackColor)

        defaults["pref_route_style_line_width_int"] = SeekBarHelper.valueToProgress(res.getDimension(DimenIds.routeLineWidth), res.getDimension(DimenIds.routeLineWidthMin), res.getDimension(DimenIds.routeLineWidthMax))
        defaults["pref_route_style_color"] = ContextCompat.getColor(ctx,ColorIds.routeColor)

        // Stored as a Float dimension, not as progress, and not among the keys initDefaults
        // writes; it is reachable through getDefault.
        defaults["pref_route_edit_style_width"] = res.getDimension(Dimens.routeEditLineWidth)
        defaults["pref_route_edit_style_color"] = ContextCompat.getColor(ctx, Colors.routeEditColor)

    }

    /**
     * A missing key or unsupported type is logged and skipped, so the remaining defaults are still
     * written.
     */
    private fun putDefault(editor: SharedPreferences.Editor, key: String) {
        val value = defaults[key]
        if (value == null) {
            Logger.logError(IllegalArgumentException("val($key) must not be null!"))
            return
        }

        when (value) {
            is Float -> editor.putFloat(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> Logger.logError(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    fun getDefault(pKey: String): Any? = defaults[pKey]

    /**
     * Retrieval of an integer preference that falls back to its default value. Throws specific exceptions.
     *
     * @param prefs the current shared preferences
     * @param pkey the lookup key for the setting.
     * @return the stored integer value for the given key, or the default value defined in the defaults.
     * @throws IllegalStateException if either the key is not defined in the defaults or the type is not an int.
     */
    fun getIntPref(prefs: SharedPreferences, pkey: String): Int {
        // Unlike the companion getters, there is no built-in fallback; an unknown key throws.
        val def = getDefault(pkey)
        if (def == null) {
            throw IllegalStateException("No default value for $pkey")
        }
        try {
            // A ClassCastException, whether from a non-Int default such as the Float route edit
            // width or from a stored non-int value, is rethrown as IllegalStateException.
            return prefs.getInt(pkey, def as Int)
        } catch (ex: ClassCastException) {
            throw IllegalStateException("Default value type not fitting for key $pkey")
        }
    }

    fun initDefaults(ctx: Context, prefs: SharedPreferences, force: Boolean) {
        // store a simple flag if the initialization is performed successful
        val otherPrefs = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)

        // Without force, defaults are written only once; force overwrites whatever the user has
        // set for these keys.
        if (force || !otherPrefs.getBoolean("_has_set_default_values", false)) {
            val editor = prefs.edit()

            putDefault(editor, "pref_loc_overlay_style_line_width_int")
            putDefault(editor, "pref_loc_overlay_style_color")

            putDefault(editor, "pref_live_track_style_line_width_int")
            putDefault(editor, "pref_live_track_style_color")
            putDefault(editor, "pref_live_track_style_type_bc")

            putDefault(editor, "pref_track_style_line_width_int")
            putDefault(editor, "pref_track_style_color")

            putDefault(editor, "pref_route_style_line_width_int")
            putDefault(editor, "pref_route_style_color")

            editor.apply()

            // Set only after the editor is applied; both writes are asynchronous.
            otherPrefs.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }

    companion object : LazyValue<DefaultPrefs>(::DefaultPrefs) {

        /**
         * Get the size for the grid labels; either default or selected by prefs.
         *
         * @param ctx the current application or activity context.
         * @param prefs the current shared preferences provider.
         * @return the size for the grid labels.
         */
        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            val sizeKey = prefs.getString("list_gridoverlay_labelsize", "medium")
            val res = ctx.resources
            // A missing or unknown value falls back to the medium label size.
            val dimenRes = when (sizeKey) {
                    "small"  -> Dimens.gridLabelSmall
                    "large"  -> Dimens.gridLabelLarge
                    else -> {
                        Dimens.gridLabelMedium
                    }
                }
            return res.getDimension(dimenRes)
        }

        /**
         * Get the line-color of the grid lines; either default or selected by prefs.
         *
         * @param ctx the current application or activity context.
         * @param prefs hte current shared preferences provider.
         * @return the line color of the grid lines.
         */
        fun getGridLineColor(ctx: Context, prefs: SharedPreferences): Int {
            return prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx,ColorIds.gridLineColor))
        }

        /**
         * Get the line-width of the grid lines; either default or selected by prefs.
         *
         * @param ctx the current application or activity context.
         * @param prefs the current shared preferences provider.
         * @return the line width of the grid lines.
         */
        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val res = ctx.resources
            val widthKey = prefs.getString("pref_gridoverlay_line_width", "normal")
            return if ("thin" == widthKey) {
                // "thin" is 0.66 of the base line width, e.g. 3.0 px gives 1.98 px. Any value
                // other than "thin" or "wide" uses the normal width.
                res.getDimension(Dimens.baseLineWidth) * 0.66f
            } else {
                res.getDimension(if ("wide" == widthKey) DimenIds.gridLineWidthWide else DimenIds.gridLineWidthNormal)
            }
        }

        /**
         * A null or unknown value gives LATLON.
         */
        fun getCoordinateSystem(s: String?): GridOverlay.CoordinateSystem {
            return if ("latlon" == s) {
                GridOverlay.CoordinateSystem.LATLON
            } else {
                when (s) {
                    "utm" -> GridOverlay.CoordinateSystem.UTM
                    else -> GridOverlay.CoordinateSystem.LATLON
                }
            }
        }

        /**
         * Retrieve the line width either from `prefs` or from the default value if not found in the prefs.
         *
         * @param ctx the current application or activity context.
         * @param prefs the current shared preferences provider.
         * @return the line width either from `prefs` or from the default value if not found in the prefs.
         */
        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            // -1 marks a never stored width, so the plain default dimension is used instead of
            // mapping a progress.
            val progress = prefs.getInt("pref_live_track_style_line_width_int", -1)
            val res = ctx.resources
            return if (progress == -1) {
                res.getDimension(DimenIds.liveTrackLineWidth)
            } else {
                SeekBarHelper.progressToValue(progress, res.getDimension(DimenIds.liveTrackLineWidthMin), res.getDimension(DimenIds.liveTrackLineWidthMax))
            }
        }

        /**
         * Get the width for the location overlay line.
         *
         * @param ctx the current application or activity context.
         * @param prefs the current shared preferences provider.
         * @return the width for the location overlay line.
         */
        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_loc_overlay_style_line_width_int", -1)
            val res = ctx.resources
            return if (progress == -1) {
                // This fallback comes from the base line width passed through roundZoomLevel with
                // 4, not from a loc overlay dimension.
                AppStorageHelper.clampToHalfSteps(res.getDimension(Dimens.baseLineWidth), 4)
            } else {
                SeekBarHelper.progressToValue(progress, res.getDimension(DimenIds.locOverlayLineWidthMin), res.getDimension(DimenIds.locOverlayLineWidthMax))
            }
        }

        /**
         * Get the line-width of a route on the map overlay. Use either the values from the prefs or from
         * default values.
         *
         * @param ctx the current application or activity context.
         * @param prefs the current shared preferences provider.
         * @return line-width of a route on the map overlay.
         */
        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_route_style_line_width_int", -1)
            val res = ctx.resources
            return if (progress == -1) { res.getDimension(DimenIds.routeLineWidth) } else SeekBarHelper.progressToValue(progress, res.getDimension(DimenIds.routeLineWidthMin), res.getDimension(DimenIds.routeLineWidthMax))
        }

        /**
         * Get the line-width of a track on the map overlay. Use either the values from the prefs or from
         * default values.
         *
         * @param ctx the current application or activity context.
         * @param prefs the current shared preferences provider.
         * @return line-width of a track on the map overlay.
         */
        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_track_style_line_width_int", -1)
            val res = ctx.resources
            if (progress == -1) {
                return res.getDimension(DimenIds.trackLineWidth)
            }
            return SeekBarHelper.progressToValue(progress, res.getDimension(DimenIds.trackLineWidthMin), res.getDimension(DimenIds.trackLineWidthMax))
        }

        /**
         * Get the scale for user-defined waypoint icons.
         *
         * @param prefs the current shared preferences provider.
         * @return the scale for user-defined waypoint icons.
         */
        fun getWaypointScale(prefs: SharedPreferences): Float {
            // The stored value is a percent offset from 1.0: 0 gives 1.0, 50 gives 1.5, and -25
            // gives 0.75.
            return (prefs.getInt("wp.size_100", 0)).toFloat() / 100f + 1f
        }
    }
}

/*
 * Builds the default list of field ids for a set of display views, along with the preferences name
 * under which that set is stored. Each subclass fills the list in priority order through
 * addIfRoom, capped at the number of views, so smaller screens keep only the first entries. The
 * coordinate field id comes from the user's coordinate format preference. The base constructor
 * then checks the inputs and derives a preferences name that depends on orientation.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import theme.BoolResIds

abstract class DefaultFieldSet(
    ctx: Context,
    private val views: ArrayList<*>,
    private val defFields: ArrayList<Int>,
    prefsKey: String?,
) {

    private val prefsName: String

    init {
        // The subclass builds defFields before this check runs. With no views the cap is 0, the
        // list stays empty, and an IllegalArgumentException follows. A null prefsKey throws the
        // same exception.
        if (views.isEmpty() || defFields.isEmpty()) {
            throw IllegalArgumentException()
        }
        if (prefsKey == null) {
            throw IllegalArgumentException()
        }
        val isLandscape: Boolean = ctx.resources.getBoolean(BoolResIds.is_landscape)
        // Landscape and portrait keep separate preferences: "omDfNav" becomes "omDfNav_land" or
        // "omDfNav_port", depending on the is_landscape boolean resource.
        prefsName = "$prefsKey${if (isLandscape) "_land" else "_port"}"
    }

    companion object DefaultFieldSetHelper {
        /**
         * Appends id only while the list is shorter than maxFie, and reports whether it did, so
         * calls made after the list is full change nothing.
         */
        fun addIfRoom(defaultFields: ArrayList<Int>, maxFie: Int, id: Int): Boolean {
            if (defaultFields.size < maxFie) {
                defaultFields.add(id)
                return true
            }
            return false
        }

        fun defaultCoordFormat(ctx: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // A missing preference falls back to the lat/lon key, and any unrecognised value also
            // maps to 23, so the result is always 23, 40 or 41.
            val s = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")

            return when (s) {
                "pref_def_coords_latlon" -> 23
                "pref_def_coords_utm" -> 40
                "pref_def_coords_mgrs" -> 41
                else -> 23
            }
        }
    }

    fun getDefFields(): ArrayList<Int> {
        return defFields
    }

    fun getPrefsName(): String {
        return prefsName
    }

    fun getViews(): ArrayList<*> {
        return views
    }

    /**
     * Unlike the other sets, this one takes its preferences key from the caller; the key still
     * gets the orientation suffix.
     */
    class CustomDefaultFields(
        ctx: Context,
        views: ArrayList<*>,
        prefsName: String,
    ) :
        DefaultFieldSet(ctx, views, CustomFieldsFactory.buildFields(ctx, views.size), prefsName) {
        companion object CustomFieldsFactory {
            /**
             * Lists up to 17 ids. With 5 views the result is 1, 2, 3, 4 and the coordinate format
             * id, and the rest are dropped.
             */
            private fun buildFields(context: Context, maxFie: Int): ArrayList<Int> {
                val defFields = ArrayList<Int>()
                addIfRoom(defFields, maxFie, 1)
                addIfRoom(defFields, maxFie, 2)
                addIfRoom(defFields, maxFie, 3)
                addIfRoom(defFields, maxFie, 4)
                addIfRoom(defFields, maxFie, defaultCoordFormat(context))
                addIfRoom(defFields, maxFie, 19)
                addIfRoom(defFields, maxFie, 7)
                addIfRoom(defFields, maxFie, 8)
                addIfRoom(defFields, maxFie, 10)
                addIfRoom(defFields, maxFie, 52)
                addIfRoom(defFields, maxFie, 14)
                addIfRoom(defFields, maxFie, 15)
                addIfRoom(defFields, maxFie, 16)
                addIfRoom(defFields, maxFie, 18)
                addIfRoom(defFields, maxFie, 9)
                addIfRoom(defFields, maxFie, 28)
                addIfRoom(defFields, maxFie, 12)
                return defFields
            }
        }
    }

    class GtDefaultFields(
        ctx: Context,
        views: ArrayList<*>,
    ) :
        DefaultFieldSet(ctx, views, GtFieldsFactory.buildFields(ctx, views.size), "omDfGt") {
        companion object GtFieldsFactory {
            /**
             * With fewer than six views, the coordinate format id, added last, is the first to be
             * dropped.
             */
            private fun buildFields(context: Context, maxFie: Int): ArrayList<Int> {
                val defFields = ArrayList<Int>()
                addIfRoom(defFields, maxFie, 16)
                addIfRoom(defFields, maxFie, 14)
                addIfRoom(defFields, maxFie, 7)
                addIfRoom(defFields, maxFie, 1)
                addIfRoom(defFields, maxFie, 4)
                addIfRoom(defFields, maxFie, defaultCoordFormat(context))
                return defFields
            }
        }
    }

    class LocMeDefaultFields(
        ctx: Context,
        views: ArrayList<*>,
    ) :
        DefaultFieldSet(ctx, views, LocMeFieldsFactory.buildFields(ctx, views.size), "omDfLocMe") {
        companion object LocMeFieldsFactory {
            /**
             * The coordinate format id comes first here, so it is kept whenever there is at least
             * one view.
             */
            private fun buildFields(context: Context, maxFie: Int): ArrayList<Int> {
                val defFields = ArrayList<Int>()
                addIfRoom(defFields, maxFie, defaultCoordFormat(context))
                addIfRoom(defFields, maxFie, 7)
                addIfRoom(defFields, maxFie, 33)
                addIfRoom(defFields, maxFie, 19)
                addIfRoom(defFields, maxFie, 1)
                addIfRoom(defFields, maxFie, 3)
                return defFields
            }
        }
    }

    class NavDefaultFields(
        ctx: Context,
        views: ArrayList<*>,
    ) :
        DefaultFieldSet(ctx, views, NavFieldsFactory.buildFields(ctx, views.size), "omDfNav") {
        companion object NavFieldsFactory {
            /**
             * With 3 views this gives 32, 1, 24. The coordinate format id appears only once there
             * are six views.
             */
            private fun buildFields(context: Context, maxFie: Int): ArrayList<Int> {
                val defFields = ArrayList<Int>()
                addIfRoom(defFields, maxFie, 32)
                addIfRoom(defFields, maxFie, 1)
                addIfRoom(defFields, maxFie, 24)
                addIfRoom(defFields, maxFie, 7)
                addIfRoom(defFields, maxFie, 8)
                addIfRoom(defFields, maxFie, defaultCoordFormat(context))
                return defFields
            }
        }
    }

    class RtDefaultFields(
        ctx: Context,
        views: ArrayList<*>,
    ) :
        DefaultFieldSet(ctx, views, RtFieldsFactory.buildFields(ctx, views.size), "omDfRt") {
        companion object RtFieldsFactory {
            /**
             * Follows the same six-slot pattern as the navigation set, with the coordinate id
             * last; 2 views give 16, 14.
             */
            private fun buildFields(context: Context, maxFie: Int): ArrayList<Int> {
                val defFields = ArrayList<Int>()
                addIfRoom(defFields, maxFie, 16)
                addIfRoom(defFields, maxFie, 14)
                addIfRoom(defFields, maxFie, 32)
                addIfRoom(defFields, maxFie, 7)
                addIfRoom(defFields, maxFie, 1)
                addIfRoom(defFields, maxFie, defaultCoordFormat(context))
                return defFields
            }
        }
    }

    class RcDefaultFields(
        ctx: Context,
        views: ArrayList<*>,
    ) :
        DefaultFieldSet(ctx, views, RcFieldsFactory.buildFields(ctx, views.size), "omDfRc") {
        companion object RcFieldsFactory {
            /**
             * With 4 views the list is 1, 24, 26, 2.
             */
            private fun buildFields(context: Context, maxFie: Int): ArrayList<Int> {
                val defFields = ArrayList<Int>()
                addIfRoom(defFields, maxFie, 1)
                addIfRoom(defFields, maxFie, 24)
                addIfRoom(defFields, maxFie, 26)
                addIfRoom(defFields, maxFie, 2)
                addIfRoom(defFields, maxFie, 7)
                addIfRoom(defFields, maxFie, defaultCoordFormat(context))
                return defFields
            }
        }
    }
}

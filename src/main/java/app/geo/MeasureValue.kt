/*
 * Holds a measurement as a unit and a text value, with an optional custom unit name, and turns it
 * into display text. formatWithValue appends formatUnit's output to the value. formatUnit returns
 * the custom name for CUSTOM and otherwise asks the companion's getUnitName for a localized name.
 * The companion also lists the units offered for each measuring system level and builds combined
 * long and short labels. unit and value are mutable, and withValue changes them in place.
 */
package app.geo

import android.content.Context
import theme.CommonStrings

/**
 * Container for an unit based measurement.
 *
 */
class MeasureValue(var unit: Unit?, private val customName: String?, var value: String?) {

    /**
     * With both defaults the object has no unit, so formatUnit returns an empty string.
     */
    constructor(unit: Unit? = null, value: String? = null) : this(unit, null, value)

    fun formatUnit(ctx: Context, style: NameStyle? = NameStyle.NORMAL): String {
        val unit = unit ?: return ""

        // CUSTOM has no resource name; its label is the customName given at construction, or empty
        // when that is null.
        return if (unit == Unit.CUSTOM) {
            customName ?: ""
        } else getUnitName(ctx, unit, style)
    }

    fun formatWithValue(ctx: Context, style: NameStyle? = NameStyle.NORMAL): String {
        // The value is inserted unchanged, so with value "12", unit KM and NORMAL style the result
        // is "12 " plus the non-long KM string.
        return "$value ${formatUnit(ctx, style)}"
    }

    /**
     * format, formatValue and formatText all delegate to formatWithValue with the NORMAL style, so
     * they return identical text.
     */
    fun format(ctx: Context): String = formatWithValue(ctx)

    fun formatValue(ctx: Context): String = formatWithValue(ctx)

    fun formatText(ctx: Context): String = formatWithValue(ctx)

    /**
     * Changes and returns this same instance, so every holder of the object sees the new unit and
     * value.
     */
    fun withValue(unit: Unit, value: String) : MeasureValue {
        this.unit = unit
        this.value = value
        return this
    }

    override fun equals(other: Any?): Boolean {

        // null or of another type
        if (other !is MeasureValue) {
            return false
        }

        // reject if only one of both has a custom name
        if (!(other.customName == null && customName == null || (other.customName != null && customName != null))) {
            return false
        }

        // both without custom name: only the unit counts
        if (other.customName == null && customName == null) {
            return other.unit == unit
        }

        // Here both sides have custom names, so unit, value and custom name must all match.
        return other.unit == unit && other.value == value && other.customName == customName
    }

    override fun toString(): String {
        // Shows only the raw value, never the unit.
        return value ?: ""
    }

    @Suppress("unused")
    enum class Unit {
        M,
        KM,
        KMH,
        DEGREES,
        MILS_NATO_6400,
        MILS_NAUTICAL,
        ACCELERATIONS,
        FOOT,
        MILE,
        YARD,
        MPH,
        KNOTS,
        NAUTICAL_MILE,
        AREA_QM,
        AREA_QKM,
        AREA_HECTAR,
        AREA_SQUAREFOOT,
        AREA_ACRE,
        AREA_SQUAREMILE,
        TIME_DURATION_DD_HH,
        TIME_DURATION_HH_MM_SS,
        TIME_DURATION_HH_MM,
        TIME_DURATION_MM_SS,
        TIME_MOMENT_HH_MM_SS,
        TIME_MOMENT_HH_MM,
        BYTES,
        KILOBYTES,
        MEGABYTES,
        GIGABYTES,
        TERABYTES,
        PETABYTES,
        BPS,
        KBPS,
        MBPS,
        GBPS,
        CUSTOM
    }

    enum class NameStyle {
        NORMAL,
        SHORT,
        LONG
    }

    companion object {

        fun getUnitName(ctx: Context, u: Unit, style: NameStyle? = NameStyle.NORMAL): String {
            // Only LONG picks the long resource; SHORT, NORMAL and null all share the other one.
            val useLongName = style == NameStyle.LONG

            // CUSTOM falls to the else branch and gets an empty name.
            return when (u) {
                Unit.M -> ctx.getString(if (useLongName) CommonStrings.N else CommonStrings.O0)
                Unit.KM -> ctx.getString(if (useLongName) CommonStrings.G else CommonStrings.M0)
                Unit.KMH -> ctx.getString(CommonStrings.N0)
                Unit.DEGREES -> "°"
                // Here NORMAL, not LONG, gets the longer text; SHORT, LONG and null all give plain
                // mil.
                Unit.MILS_NATO_6400 -> if (style == NameStyle.NORMAL) "mil (NATO/6400)" else "mil"
                Unit.MILS_NAUTICAL -> "mil (naut.)"
                Unit.ACCELERATIONS -> "m/s²"
                Unit.FOOT -> ctx.getString(if (useLongName) CommonStrings.C else CommonStrings.G0)
                Unit.MILE -> ctx.getString(if (useLongName) CommonStrings.P else CommonStrings.R0)
                Unit.YARD -> ctx.getString(if (useLongName) CommonStrings.m1 else CommonStrings.e1)
                Unit.MPH -> ctx.getString(CommonStrings.S0)
                Unit.KNOTS -> ctx.getString(CommonStrings.H)
                Unit.NAUTICAL_MILE -> ctx.getString(if (useLongName) CommonStrings.U else CommonStrings.T0)
                Unit.AREA_QM -> ctx.getString(if (useLongName) CommonStrings.w0 else CommonStrings.X0)
                Unit.AREA_QKM -> ctx.getString(if (useLongName) CommonStrings.v0 else CommonStrings.W0)
                Unit.AREA_HECTAR -> ctx.getString(if (useLongName) CommonStrings.E else CommonStrings.J0)
                Unit.AREA_SQUAREFOOT -> ctx.getString(if (useLongName) CommonStrings.u0 else CommonStrings.V0)
                Unit.AREA_ACRE -> ctx.getString(if (useLongName) CommonStrings.b else CommonStrings.E0)
                Unit.AREA_SQUAREMILE -> ctx.getString(if (useLongName) CommonStrings.x0 else CommonStrings.Y0)
                Unit.TIME_DURATION_DD_HH -> ctx.getString(CommonStrings.Z0)
                Unit.TIME_DURATION_HH_MM_SS, Unit.TIME_MOMENT_HH_MM_SS -> ctx.getString(CommonStrings.b1)
                Unit.TIME_DURATION_HH_MM, Unit.TIME_MOMENT_HH_MM -> ctx.getString(CommonStrings.a1)
                Unit.TIME_DURATION_MM_SS -> ctx.getString(CommonStrings.c1)
                Unit.BYTES -> ctx.getString(CommonStrings.h)
                Unit.KILOBYTES -> ctx.getString(CommonStrings.L0)
                Unit.MEGABYTES -> ctx.getString(CommonStrings.Q0)
                Unit.GIGABYTES -> ctx.getString(CommonStrings.I0)
                Unit.TERABYTES -> ctx.getString(CommonStrings.d1)
                Unit.PETABYTES -> ctx.getString(CommonStrings.U0)
                Unit.BPS -> ctx.getString(CommonStrings.F0)
                Unit.KBPS -> ctx.getString(CommonStrings.K0)
                Unit.MBPS -> ctx.getString(CommonStrings.P0)
                Unit.GBPS -> ctx.getString(CommonStrings.H0)
                else -> ""
            }
        }

        fun getUnitLabel(ctx: Context, unit: Unit): String {
            // For DEGREES both lookups return ° and the label is just °; units whose two names
            // differ are shown as long name followed by short name in parentheses.
            val nameLong = getUnitName(ctx, unit, NameStyle.LONG)
            val nameShort = getUnitName(ctx, unit, NameStyle.SHORT)

            return if (nameLong == nameShort) {
                nameLong
            } else "$nameLong ($nameShort)"
        }

        /**
         * Any level other than 2 or 3, including 1, gives M and KM.
         */
        fun distanceUnits(level: Int): List<Unit> {
            return when (level) {
                2 -> listOf(Unit.MILE, Unit.FOOT, Unit.YARD)
                3 -> listOf(Unit.NAUTICAL_MILE)
                else -> listOf(Unit.M, Unit.KM)
            }
        }

        /**
         * Only level 2 selects the non-metric list; any other level, for example 1 or 3, gives
         * AREA_QM, AREA_QKM and AREA_HECTAR.
         */
        fun areaUnits(level: Int): List<Unit> {
            return when (level) {
                2 /* Imperial */ -> listOf(Unit.AREA_SQUAREMILE, Unit.AREA_SQUAREFOOT, Unit.AREA_ACRE)
                else -> listOf(Unit.AREA_QM, Unit.AREA_QKM, Unit.AREA_HECTAR)
            }
        }
    }
}

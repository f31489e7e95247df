/*
 * Maps a numeric field id to the view that shows it, the view class expected for it, how its text
 * wraps, and its grid span. All four methods switch on the same ids and end in a fallback branch.
 * A new id therefore needs matching entries in each method. Unknown ids get the plain label
 * layout, CLabel, -1 and span 0.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.views.CCompassView
import com.miberen.mapapp.views.CCompassView2
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CIconLabelView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.CSpeedometerView
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView
import res.Layouts

class ViewFactory(private val inflater: LayoutInflater) {

    /**
     * Views are inflated with a null parent, so the layout params of the XML root are not applied
     * until the caller adds the view to a parent.
     */
    fun createView(ctx: Context, usedField: Int): View {
        return when (usedField) {
            7, 8, 33 -> inflater.inflate(Layouts.labelWithBottomLeftText, null)
            // Ids 64 and 20 are built in code rather than inflated, and the speedometer gets a
            // null attribute set.
            64 -> CSpeedometerView(ctx, null)
            // Each cast checks only the inflated root type; a layout whose root has another class
            // throws ClassCastException here.
            16 -> inflater.inflate(Layouts.directionView, null) as CDirectionView
            18 -> inflater.inflate(Layouts.flatCompassView, null) as CFlatCompassView
            19 -> inflater.inflate(Layouts.compassView2, null) as CCompassView2
            20 -> CIconLabelView(ctx)
            22 -> inflater.inflate(Layouts.textLabel, null)
            // This id list is repeated in getViewClass and getTextBehavior, and with more ids in
            // getSpanForType; all four must stay in step.
            23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700,
            28992, 100000 -> inflater.inflate(Layouts.multilineLabel, null)
            55 -> inflater.inflate(Layouts.numericCompass, null)
            else -> inflater.inflate(Layouts.label, null)
        }
    }

    /**
     * Gives the class for an id without creating any view.
     */
    fun getViewClass(usedField: Int): Class<*> {
        return when (usedField) {
            7, 8, 33 -> CLabelWithBottomLeftTextView::class.java
            64 -> CSpeedometerView::class.java
            16 -> CDirectionView::class.java
            18 -> CFlatCompassView::class.java
            19 -> CCompassView2::class.java
            20 -> CIconLabelView::class.java
            22 -> CCompassView::class.java
            23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700,
            28992, 100000 -> MultilineCLabel::class.java
            55 -> NumericCompassView::class.java
            else -> CLabel::class.java
        }
    }

    /**
     * How a label's value text behaves: 0 wraps (the multi-line coordinate fields), 1 stays on
     * one scrolling line with a middle ellipsis (names), -1 leaves the view as it is.
     */
    fun getTextBehavior(usedField: Int): Int {
        // Ids 12 and 30 match no createView branch, so they get the plain label and the
        // single-line behaviour.
        return when (usedField) {
            12, 30 -> 1
            23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700,
            28992, 100000 -> 0
            else -> -1
        }
    }

    /**
     * Ids 12 and 30 get span 1. Ids 16, 18, 19, 20, 22 and 55 and the multi-line ids get 2. Ids 7,
     * 8, 33 and 64, though they have their own views, get 0 like all other ids.
     */
    fun getSpanForType(usedField: Int): Int {
        return when (usedField) {
            12, 30 -> 1
            16, 18, 19, 20, 22, 23, 40, 41, 52, 55, 62, 2193, 2263, 3006, 3347, 3348, 4283, 25830,
            25831, 25832, 27700, 28992,
            100000 -> 2
            else -> 0
        }
    }
}

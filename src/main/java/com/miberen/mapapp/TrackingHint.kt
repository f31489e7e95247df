package com.miberen.mapapp

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import dialog.HintDialogFragment

/** The hint on track recording the map shows while nothing is tracked, until it is acknowledged. */
object TrackingHint {

    private const val PREF_KEY = "tracking_hint"

    /** Shows the hint text [hintId] unless the user has acknowledged it before. */
    fun show(activity: FragmentActivity, hintId: Int) {
        if (!HintDialogFragment.shouldShow(activity, PREF_KEY)) return
        DialogHelper.show(activity, HintDialogFragment().apply {
            arguments = Bundle().apply {
                putString("title", activity.getString(StringIds2.trackRecording))
                putString("msg", activity.getString(hintId))
                putString("pref_key", PREF_KEY)
            }
        }, "tracking_hint")
    }
}

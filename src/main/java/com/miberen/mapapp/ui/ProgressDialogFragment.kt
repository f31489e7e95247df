/*
 * Shows a progress indicator as a fragment added into a given container view under a fixed tag,
 * and removes it again by that tag. show() builds an argument bundle holding the message and scrim
 * color; onCreateView reads these arguments to set the text and scrim, choose between the default
 * bar and the horizontal bar, and optionally lock orientation, which onDestroyView releases.
 * setMessage and setProgress write to views bound in onCreateView, so they work only after the
 * view has been created.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import theme.Colors
import theme.R
import app.geo.ActivityState
import app.geo.BusyIndicator
import app.geo.Logger

/**
 * A simple progress fragment containing a message and a progressbar indicator.
 *
 */
class ProgressDialogFragment : DialogFragment() {

    private lateinit var tv: TextView
    /**
     * Records whether this instance locked the orientation, so onDestroyView releases only a lock
     * it took itself.
     */
    private var lockOrientation = false
    private lateinit var prgBarHorizontal: ProgressBar

    /**
     * Set a message to be displayed.
     *
     * @param msg The message to set.
     */
    fun setMessage(msg: String) {
        tv.text = msg
    }

    /**
     * Set the progress to be displayed.
     *
     * @param progress The progress to set.
     */
    fun setProgress(progress: Int) {
        // An IllegalStateException raised while setting progress is reported and swallowed instead
        // of reaching the caller.
        try {
            prgBarHorizontal.progress = progress
        } catch (e: IllegalStateException) {
            Logger.report(e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frg_progress, container, false)

        tv = v.findViewById<TextView>(R.id.message)
        val progressBar = v.findViewById<ProgressBar>(R.id.progressBar)
        prgBarHorizontal = v.findViewById<ProgressBar>(R.id.progressBarHz)

        arguments?.let { args ->
            if (args.containsKey(ARG_MSG)) {
                tv.text = args.getString(ARG_MSG)
            }

            // Locks only when the key is present and its value is true.
            if (args.containsKey(ARG_LOCK_ORIENTATION) && args.getBoolean(ARG_LOCK_ORIENTATION)) {
                BusyIndicator.lockOrientation(activity, true)
                lockOrientation = true
            }
            if (args.containsKey(ARG_COLOR_BG_SCRIM)) {
                val scrim = v.findViewById<View>(R.id.bg_scrim)
                scrim.setBackgroundColor(args.getInt(ARG_COLOR_BG_SCRIM))
            }
            // The key's presence alone selects the horizontal bar; its value is never read. show()
            // never sets it, so fragments created by show() keep the default bar.
            if (args.containsKey(ARG_PROGRESS_HORIZONTAL)) {
                progressBar.visibility = View.GONE
                prgBarHorizontal.visibility = View.VISIBLE

                if (args.containsKey(ARG_PROGRESS_INDETERMINATE) && args.getBoolean(ARG_PROGRESS_INDETERMINATE)) {
                    prgBarHorizontal.isIndeterminate = true
                }

                // Max defaults to 3 and progress starts at 1, so with the defaults the bar starts
                // one third full; this runs even when the bar is indeterminate.
                prgBarHorizontal.max = if (args.containsKey(ARG_PROGRESS_MAX)) args.getInt(ARG_PROGRESS_MAX) else 3
                prgBarHorizontal.progress = 1
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (lockOrientation) {
            BusyIndicator.lockOrientation(activity, false)
        }

    }

    companion object {

        /**
         * Argument keys; show() only ever sets ARG_MSG and ARG_COLOR_BG_SCRIM.
         */
        private const val ARG_LOCK_ORIENTATION = "lck_or"
        private const val ARG_COLOR_BG_SCRIM = "bg_scrim"
        /**
         * Shared by show and dismiss, so dismiss removes whichever fragment findFragmentByTag
         * returns for it.
         */
        private const val FRAGMENT_TAG = "frg_pgr"
        private const val ARG_PROGRESS_HORIZONTAL = "prg_hor"
        private const val ARG_PROGRESS_INDETERMINATE = "prg_ind"
        private const val ARG_PROGRESS_MAX = "prg_max"

        private const val ARG_MSG = "msg"

        /**
         * Dismiss the dialog fragment if it is currently attached
         */
        fun dismiss(activity: FragmentActivity?) {
            try {
                // The safe call combined with == false also treats a null activity as "do
                // nothing".
                if (activity?.isFinishing == false && !ActivityState.isDestroyed(activity)) {
                    val fragmentMgr = activity.supportFragmentManager
                    fragmentMgr.findFragmentByTag(FRAGMENT_TAG)?.let { frg ->
                        fragmentMgr.beginTransaction().remove(frg).commit()
                    }
                }
            } catch (e: Exception) {
                // This includes an IllegalStateException thrown by commit() after the activity's
                // state has been saved.
                Logger.report(e)
            }
        }

        /**
         * Show the indicator.
         *
         * @param activity The host activity.
         * @param msg The message to be displayed.
         */
        fun show(activity: FragmentActivity?, containerViewId: Int, msg: String? = null) {
            // Returns silently for a missing, finishing or destroyed activity, so nothing is
            // added.
            if (null == activity || activity.isFinishing || ActivityState.isDestroyed(activity)) {
                return
            }
            val fragment = ProgressDialogFragment()
            val args = Bundle()
            if (msg != null) {
                args.putString(ARG_MSG, msg)
            }
            // The scrim color is always passed, so every fragment shown through this method sets
            // its scrim background.
            args.putInt(ARG_COLOR_BG_SCRIM, ContextCompat.getColor(activity, Colors.scrim))
            fragment.arguments = args

            val fragmentMgr = activity.supportFragmentManager
            // commitAllowingStateLoss lets show run after the state has been saved, at the cost of
            // the fragment possibly not being restored.
            fragmentMgr.beginTransaction().add(containerViewId, fragment, FRAGMENT_TAG).commitAllowingStateLoss()
        }
    }
}

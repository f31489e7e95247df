/*
 * Extension functions on BaseMapActivity2 render the map view into a full-size ARGB_8888 bitmap
 * and then either print it or save it as a PNG file. Each launches a coroutine on the main
 * dispatcher, does the drawing and file work on the IO dispatcher, and touches the UI afterwards
 * only when ActivityState reports the activity alive. Failures are logged, kept in a local
 * variable and shown as a short toast.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.print.PrintHelper
import app.dialog2.ChoiceDialogFragment
import app.geo.ActivityState
import app.geo.BusyIndicator
import app.geo.ErrorFormatter
import app.geo.DialogHelper
import app.geo.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings
import java.io.File
import java.io.FileOutputStream

fun BaseMapActivity2.printView() {
    val activity = this
    var error: Exception? = null

    CoroutineScope(Dispatchers.Main).launch {
        // Bitmap creation is inside the try, so a zero-width or zero-height view, which
        // Bitmap.createBitmap rejects, ends in the error toast instead of a print job.
        val viewBitmap = withContext(Dispatchers.IO) {
            var bm: Bitmap? = null

            try {
                val view = activity.mapView
                bm = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                activity.mapView.drawToBitmapAtCenter(bm)
            } catch (e: Exception) {
                Logger.logException(e)
                error = e
                bm = null
            }

            return@withContext bm
        }

        if (ActivityState.isAlive(activity)) {
            if (viewBitmap != null) {
                val printHelper = PrintHelper(activity)
                printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
                // The bitmap is recycled in the completion callback, after printing has finished
                // with it, not right after printBitmap returns.
                printHelper.printBitmap(activity.getString(AppStrings.printJobName), viewBitmap) {
                    viewBitmap.recycle()
                }
            } else {
                Toast.makeText(activity, error?.let { ErrorFormatter.format(it, activity) }, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

fun BaseMapActivity2.saveView(outFile: File) {
    val activity = this
    // The busy state set here is cleared after the IO work whether saving succeeded or failed, and
    // before the alive check.
    BusyIndicator.setBusy(activity, true)

    var res = false
    var error: Exception? = null

    CoroutineScope(Dispatchers.Main).launch {
        val view = activity.mapView
        val viewBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

        withContext(Dispatchers.IO) {
            try {
                activity.mapView.drawToBitmapAtCenter(viewBitmap)
                // use closes the stream even if compress throws; PNG is lossless, so the quality
                // value does not change the output.
                FileOutputStream(outFile).use { out ->
                    viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                viewBitmap.recycle()
                // res becomes true only once the file was written and the bitmap recycled, so any
                // exception before this point leads to the toast.
                res = true
            } catch (e: Exception) {
                Logger.logException(e)
                error = e
            }
        }

        BusyIndicator.setBusy(activity, false)

        if (ActivityState.isAlive(activity)) {
            if (res) {
                val dlg = ChoiceDialogFragment()
                val args = Bundle()
                // The dialog gets this action key and two labels, show image and share image,
                // under slct.arr.
                args.putInt("action", 323)
                args.putStringArray("slct.arr", arrayOf(activity.getString(StringIds.showImage), activity.getString(StringIds.shareImage)))
                dlg.arguments = args
                DialogHelper.showDialog(activity, dlg)
            } else {
                Toast.makeText(activity, error?.let { ErrorFormatter.format(it, activity) }, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

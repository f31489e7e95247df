/*
 * Renders a subclass's bitmap in the background behind a progress dialog, then hands it to the
 * print helper scaled to fit the page. The bitmap is kept until the print-finish callback recycles
 * it, and a null result shows a generic error toast instead.
 */
package app.dialog

import android.graphics.Bitmap
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.print.PrintHelper
import com.miberen.mapapp.StringIds2
import res.AppStrings
import theme.CommonStrings

/**
 * Base task that creates a bitmap and prints it.
 *
 */
abstract class BitmapPrintTask(ctx: FragmentActivity) : ProgressTask<Void, Void, Bitmap?>(ctx, StringIds2.printProgressMessage, false, true), PrintHelper.OnPrintFinishCallback {

    /**
     * Set only once printing starts, so onFinish has nothing to recycle if rendering returned
     * null.
     */
    private var bitmap: Bitmap? = null

    override fun onFinish() {
        bitmap?.recycle()
    }

    public override fun doInBackground(vararg params: Void): Bitmap? {
        return createBitmap(*params)
    }

    protected open fun createBitmap(vararg param: Void): Bitmap? {
        return renderBitmap()
    }

    protected abstract fun renderBitmap(): Bitmap?

    override fun onPostExecute(result: Bitmap?) {
        showBitmap(result)
    }

    protected open fun showBitmap(result: Bitmap?) {
        // The base call runs first, so the progress dialog is removed and the busy flag cleared
        // before printing starts or the toast appears.
        super.onPostExecute(result)

        if (result != null) {
            bitmap = result

            val ph = PrintHelper(getActivity())
            ph.scaleMode = PrintHelper.SCALE_MODE_FIT
            ph.printBitmap(
                getString2(AppStrings.printJobName),
                result,
                this
            )
        } else {
            Toast.makeText(getActivity(), getString2(CommonStrings.genericError), Toast.LENGTH_SHORT).show()
        }
    }
}

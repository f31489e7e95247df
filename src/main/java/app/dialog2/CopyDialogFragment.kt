/*
 * Copies the content behind a Uri into a file in an output directory and shows file size, progress
 * and, when storage is low, free space. newInstance packs the Uri and the directory path into the
 * arguments, and onCreate reads them back. onCreateView binds the views, checks free space,
 * resolves the input name and size, and starts the copy only when the target file sits directly in
 * the output directory. The copy runs on the IO dispatcher and switches to the main thread for
 * every UI change. onDestroyView cancels the copy job.
 */
package app.dialog2

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.R
import androidx.fragment.app.DialogFragment
import app.geo.ErrorFormatter
import app.geo.FileUtils
import app.geo.Logger
import app.geo.UnitConverter
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * Dialog that copies the content of an input Uri into an output directory and shows the progress.
 */
class CopyDialogFragment : DialogFragment() {

    /**
     * Locale-dependent percent format; in an English locale a fraction of 0.5 renders as "50%".
     */
    private val percentFormat = NumberFormat.getPercentInstance()

    private lateinit var tvInput: TextView
    private lateinit var tvOutput: TextView
    private lateinit var tvFileSize: TextView

    private lateinit var containerFreeSpace: View
    private lateinit var tvFreeSpace: TextView
    private lateinit var checkView: View

    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView

    /**
     * Filled from the arguments in onCreate; if the argument is absent it stays null and
     * onCreateView starts no copy.
     */
    private var inputUri: Uri? = null
    private var outputDir: File? = null

    /**
     * Set in onCreateView and queried both by the initial free-space check and by updateFreeSpace
     * during the copy.
     */
    private lateinit var cacheRoot: File
    /**
     * Set to true only when the initial check finds less than 1 GiB free; it gates later
     * free-space refreshes.
     */
    private var lowSpace = false
    /**
     * Kept so that onDestroyView can cancel the running copy.
     */
    private var copyJob: Job? = null

    companion object {
        /**
         * The directory travels as an absolute path string, and these keys must match the ones
         * read in onCreate.
         */
        fun newInstance(uri: Uri, outDir: File): CopyDialogFragment {
            val fragment = CopyDialogFragment()

            val args = Bundle()
            args.putParcelable("inUri", uri)
            args.putString("outDir", outDir.absolutePath)

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The hosting activity may implement this to learn that the copy ended; a safe cast skips
     * activities that don't implement it.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shows the dialog without a title bar, using the AppCompat day/night minimum-width dialog
        // theme.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)

        arguments?.let {
            inputUri = it.getParcelable("inUri")
            it.getString("outDir")?.let { filePath ->
                outputDir = File(filePath)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(ResourceIds.copyDialog, container, false)
        tvInput = view.findViewById(AppResourceIds.tvInput)
        tvOutput = view.findViewById(AppResourceIds.tvOutput)
        tvFileSize = view.findViewById(AppResourceIds.tvFileSize)

        containerFreeSpace = view.findViewById(AppResourceIds.containerFreeSpace)
        tvFreeSpace = view.findViewById(AppResourceIds.tvFreeSpace)
        checkView = view.findViewById(AppResourceIds.checkView)

        progressBar = view.findViewById(AppResourceIds.progressBar)
        tvProgress = view.findViewById(AppResourceIds.tvProgress)

        val ctx = requireContext()

        cacheRoot = AppStorageHelper.getStorageRoot(ctx)

        // Check if the regarding storage has at least 1GB of space left...
        // ...if not, inform User.
        try {
            // 1073741824 is 1024³ bytes; below that the free-space row stays visible and is
            // refreshed during the copy, otherwise the row is hidden.
            if (FileUtils.freeSpace(cacheRoot) < 1073741824L) lowSpace = true
            else containerFreeSpace.visibility = View.GONE
        } catch (e: IllegalArgumentException) {
            // If the free-space query throws, its message appears in the free-space label and
            // lowSpace stays false.
            tvFreeSpace.text = ErrorFormatter.format(e, ctx)
            Logger.report(e)
        }

        // If the Uri is missing or getFileInfo returns null, no copy starts.
        inputUri?.let { inUri ->
            FileUtils.getFileInfo(ctx, inUri)?.let { fileInfo ->
                tvInput.text = fileInfo.name
                tvFileSize.text = UnitConverter.formatByteCount(ctx, fileInfo.size)

                outputDir?.let { outDir ->
                    val outFile = File(outDir, File(fileInfo.name).name)
                    // Only the last segment of the reported name is kept, and the canonical check
                    // requires the target's parent to be the output directory itself; a name of
                    // ".." resolves to a parent outside it, so the copy is skipped.
                    if (outFile.canonicalFile.parentFile == outDir.canonicalFile) {
                        tvOutput.text = outFile.absolutePath

                        startCopy(ctx, inUri, outFile, fileInfo.size)
                    }
                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        // Cancellation takes effect at the loop's next withContext suspension, so the loop stops
        // touching views once they are destroyed.
        copyJob?.cancel()
        super.onDestroyView()
    }

    private fun startCopy(ctx: Context, inUri: Uri, outFile: File, inFileSize: Long) {
        val buf = ByteArray(8192)
        // A start value of -1 guarantees that the first chunk always updates the progress.
        var timestampLastUpdate = -1L

        copyJob = CoroutineScope(Dispatchers.IO).launch {
            try {
            FileOutputStream(outFile).use { fos ->
                BufferedInputStream(ctx.contentResolver.openInputStream(inUri), 8192).use { bis ->
                    var readTotal = 0L
                    var len = bis.read(buf)
                    while (len != -1) {
                        Logger.log("len: $len")
                        fos.write(buf, 0, len)
                        readTotal += len

                        // The timestamp is read and written only on the main thread. With chunks
                        // arriving at 0, 100 and 300 ms, the UI updates at 0 and 300 ms.
                        withContext(Dispatchers.Main) {
                            val now = System.currentTimeMillis()

                            // Update UI only if at least 250ms have passed since the last update.
                            if (now - timestampLastUpdate > 250L) {
                                updateProgress(ctx, readTotal, inFileSize)
                                timestampLastUpdate = now
                            }
                        }
                        len = bis.read(buf)
                    }
                    // This runs after end of stream, so the final percentage appears even when the
                    // last chunk fell inside the throttle window.
                    withContext(Dispatchers.Main) {
                        updateProgress(ctx, readTotal, inFileSize)
                        Toast.makeText(ctx, StringIds2.copyFinished, Toast.LENGTH_SHORT).show()
                    }

                    // The input size is queried again, and the check mark appears only when the
                    // written file exists with the same length.
                    FileUtils.getFileInfo(ctx, inUri)?.let { fi ->
                        if (outFile.exists() && fi.size == outFile.length()) {
                            withContext(Dispatchers.Main) {
                                checkView.visibility = View.VISIBLE
                            }
                        }
                    }

                    // Notify the activity after a short pause and close the dialog.
                    GlobalScope.launch {
                        // A one-second pause lets the user see the final state before the activity
                        // is notified and the dialog is dismissed.
                        delay(1000)
                        (activity as? OnFinishedListener)?.let {
                            withContext(Dispatchers.Main) {
                                it.onFinished()
                            }
                        }
                        dialog?.dismiss()
                    }
                }
            }
            } catch (e: IOException) {
                // An IOException from opening, reading or writing is reported and its message
                // replaces the progress text; the activity is not notified.
                Logger.report(e)
                withContext(Dispatchers.Main) {
                    tvProgress.text = ErrorFormatter.format(e, ctx)
                }
            }
        }
    }

    private fun updateProgress(ctx: Context, readTotal: Long, inFileSize: Long) {
        // Gives the fraction copied, and a size of zero or less counts as complete. For example, 3
        // MB of 12 MB gives 0.25, so the bar shows 25 and the text "25%".
        val p = if (inFileSize > 0) readTotal.toDouble() / inFileSize else 1.0
        progressBar.progress = (p * 100).roundToInt()
        tvProgress.text = percentFormat.format(p)

        // Free space drops as the output grows, so each progress update also refreshes it.
        updateFreeSpace(ctx)
    }

    private fun updateFreeSpace(ctx: Context) {
        // Skipped when space was sufficient, because the free-space row is hidden in that case.
        if (!lowSpace) return

        try {
            tvFreeSpace.text = UnitConverter.formatByteCount(FileUtils.freeSpace(cacheRoot)).formatWithValue(ctx)
        } catch (e: Exception) {
            // Any exception from the query replaces the value in the label with its message.
            tvFreeSpace.text = ErrorFormatter.format(e, ctx)
            Logger.report(e)
        }
    }

}

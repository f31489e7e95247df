package app.dialog2

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import java.io.File

/**
 * Lets the user choose the storage root among the app's storage volumes. The choice goes to the
 * hosting activity (a [CacheRootListener]); a root that needs the write-storage permission is held
 * back until the host reports the permission granted (action 17).
 */
class CacheRootDialog : DialogFragment() {

    interface CacheRootListener {
        fun folderSelected(cacheRoot: File)
    }

    private var pendingRoot: File? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val roots = storageRoots(ctx)
        val labels = roots.mapIndexed { i, root -> label(ctx, i, root) }.toTypedArray()
        isCancelable = false
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.cache_root_title)
            .setSingleChoiceItems(labels, -1) { _, which -> select(roots[which]) }
            .create()
    }

    private fun select(root: File) {
        val ctx = requireContext()
        // The app's own folders need no permission; a public folder does before Android 10.
        val appOwned = ctx.getExternalFilesDirs(null).any { it != null && it == root } || root == ctx.filesDir
        val needsPermission = !appOwned && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            pendingRoot = root
            (activity as? ConfirmDialog.ConfirmListener)?.onDialogResult(17, null)
        } else {
            deliver(root)
        }
    }

    /** The host got the write-storage permission: the held-back root is delivered. */
    fun onPermissionGranted() {
        pendingRoot?.let { deliver(it) }
        pendingRoot = null
    }

    private fun deliver(root: File) {
        root.mkdirs()
        (activity as? CacheRootListener)?.folderSelected(root)
        dismissAllowingStateLoss()
    }

    companion object {
        /**
         * The app's folders on each mounted volume (the first is the primary one), and before
         * Android 10 also a folder in the public external storage.
         */
        fun storageRoots(ctx: Context): List<File> {
            val roots = ctx.getExternalFilesDirs(null).filterNotNull().toMutableList()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                roots.add(File(Environment.getExternalStorageDirectory(), ctx.packageName))
            }
            if (roots.isEmpty()) roots.add(ctx.filesDir)
            return roots
        }

        fun label(ctx: Context, index: Int, root: File): String {
            val kind = ctx.getString(if (index == 0) R.string.cache_root_primary else R.string.cache_root_secondary)
            val free = root.usableSpace / (1024 * 1024)
            return ctx.getString(R.string.cache_root_item, kind, root.absolutePath, free)
        }
    }
}

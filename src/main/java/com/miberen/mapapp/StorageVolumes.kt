/*
 * Builds the list of storage locations the app can read and write, as StorageVolume entries
 * ordered by free space. findStorageVolumes starts from the app's external files dirs, where index
 * 0 is the primary volume. Below API 29 it also looks for a legacy miberen folder at the root of
 * the primary storage and of each other volume. Each found directory becomes an entry through
 * createVolume, which queries free bytes, picks a label and marks the entry whose path equals
 * currentPath.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.geo.FileUtils
import java.io.File
import java.util.Collections

/**
 * Provides access to the usual storages found on Android devices w.r.t. the app.
 */
object StorageVolumes {

    /**
     * Stores data about the different storage volumes usually found on Android
     */
    class StorageVolume(
        val file: File,
        val label: String,
        val availableBytes: Long,
        val secondary: Boolean,
        val legacy: Boolean
    ) {
        /**
         * Set after construction: external marks app-specific dirs, current an exact path match.
         */
        var external = false
        var current = false
    }

    private class StorageVolumeSizeComparator : Comparator<StorageVolume> {
        override fun compare(o1: StorageVolume?, o2: StorageVolume?): Int {
            // Null entries count as 0 free bytes.
            val b1 = o1?.availableBytes ?: 0L
            val b2 = o2?.availableBytes ?: 0L
            // -> higher is "less than"
            return b2.compareTo(b1)
        }
    }

    private fun createVolume(
        context: Context,
        file: File,
        secondary: Boolean,
        legacy: Boolean,
        currentPath: String?
    ): StorageVolume {
        val availableBytes = queryAvailableBytes(file)
        val label = context.getString(
            if (secondary) {
                StringIds2.secondaryStorageLabel
            } else {
                StringIds2.primaryStorageLabel
            }
        )
        val result = StorageVolume(file, label, availableBytes, secondary, legacy)
        // The match is an exact string comparison with absolutePath, so a path in another form,
        // such as one with a trailing slash, is not marked current; a null currentPath never
        // matches.
        if (currentPath != null) {
            if (currentPath == file.absolutePath) {
                result.current = true
            }
        }
        return result
    }

    private fun queryAvailableBytes(file: File): Long {
        // Bytes free for the app on the filesystem that holds file.
        return StatFs(file.absolutePath).availableBytes
    }

    /**
     * Collect the usual storage locations that should be managed with this app
     */
    fun findStorageVolumes(ctx: Context, currentPath: String?): ArrayList<StorageVolume> {
        val packageName = ctx.packageName

        val volumes = ArrayList<StorageVolume>()

        // Entries can be null for volumes that are not available, hence the null checks below.
        val dirs = ContextCompat.getExternalFilesDirs(ctx, null)

        // collect removable/shared storage with legacy "public" directory for below API 29 (Android 10)
        if (Build.VERSION.SDK_INT < 29) {
            //the old way using Environment.getExternalStorageDirectory()
            val root = Environment.getExternalStorageDirectory()
            if (root.exists() && FileUtils.isReadWritable(root)) {
                val dir = File(root, "miberen")
                if (dir.exists() && FileUtils.isReadWritable(dir)) {
                    // Primary legacy folder: secondary false, legacy true.
                    volumes.add(createVolume(ctx, dir, false, true, currentPath))
                }
            }

            // collect the legacy "miberen" directory in the root of each storage volume
            run search@{
                dirs.forEachIndexed { index, dir ->
                    // index 0 is the primary storage, already covered above
                    if (index != 0 && dir != null && dir.exists()) {
                        val absolutePath = dir.absolutePath

                        // The volume root is found by cutting the path at the package name and
                        // climbing two levels, e.g.
                        // /storage/XXXX-XXXX/Android/data/<package>/files gives
                        // /storage/XXXX-XXXX/Android/data, then /storage/XXXX-XXXX. Paths without
                        // the package name are skipped.
                        val idx = absolutePath.indexOf(packageName)
                        if (idx == -1) {
                            return@forEachIndexed
                        }

                        val parentPath = absolutePath.substring(0, idx)
                        val parent = File(parentPath)

                        if (!parent.exists()) {
                            return@forEachIndexed
                        }

                        val volumeRoot = parent.parentFile?.parentFile ?: return@forEachIndexed

                        if (volumeRoot.exists() && FileUtils.isReadWritable(volumeRoot)) {
                            val miberenDir = File(volumeRoot, "miberen")
                            if (miberenDir.exists() && FileUtils.isReadWritable(miberenDir)) {
                                // Index is never 0 here, so these entries are always secondary,
                                // and they are flagged legacy false.
                                volumes.add(
                                    createVolume(
                                        ctx,
                                        miberenDir,
                                        index != 0,
                                        false,
                                        currentPath
                                    )
                                )
                            }
                        }
                    }
                }
            }

        }

        // app specific external storage (Android/data/<app package>) on all volumes
        dirs.forEachIndexed { index, dir ->
            if (dir != null && dir.exists() && FileUtils.isReadWritable(dir)) {
                // App-specific dirs are added on every API level, so one volume can appear twice:
                // with its miberen folder and with its app dir.
                volumes.add(createVolume(ctx, dir, index != 0, false, currentPath).apply {
                    external = true
                })
            }
        }

        if (volumes.isNotEmpty()) {
            // Largest free space first, e.g. a volume with 5 GB free comes before one with 2 GB,
            // whatever their index.
            Collections.sort(volumes, StorageVolumeSizeComparator())
        }

        return volumes
    }
}

/*
 * Runs file downloads through one process-wide instance, which checks the network, hands each new
 * task to the TaskManager and keeps it by URL so a progress dialog can find it. Each task tries
 * its transfer up to three times, streams the body into a ".part" file while reporting progress,
 * checks the length and then moves the file into place. At the end it stores the outcome and sets
 * isOver, so a listener that missed the finish can still read the result.
 */
package com.miberen.mapapp.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.StringIds2
import com.miberen.mapapp.lrt.TaskManager
import tasks.BackgroundTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads files ([DownloadRequest]) one at a time as background tasks of the [TaskManager]: the
 * file is written beside its target and moved there once complete. A download that may not use
 * mobile data is refused while the device is on mobile data.
 */
class DownloadManager private constructor(private val appContext: Context) {

    /** Whether the download was started, and why not. */
    class Result(val success: Boolean, val errorMessage: String?)

    /**
     * Keyed by URL, so a later download of the same URL replaces the entry; nothing removes
     * entries, so finished tasks stay findable.
     */
    private val tasks = ConcurrentHashMap<String, FileDownloadTask>()

    fun enqueue(ctx: Context, request: DownloadRequest): Result {
        if (!request.isAllowMobile && isOnMobileData(ctx)) {
            return Result(false, ctx.getString(R.string.dl_mobile_data_not_allowed))
        }
        val task = FileDownloadTask(appContext, request)
        /**
         * The task is recorded only after TaskManager accepts it, so a refused duplicate keeps the
         * running task's entry.
         */
        if (!TaskManager.enqueue(task)) return Result(false, ctx.getString(StringIds2.task_already_running))
        tasks[request.url] = task
        return Result(true, null)
    }

    /** The last download of [request]'s URL, null when there was none. */
    internal fun taskFor(request: DownloadRequest): FileDownloadTask? = tasks[request.url]

    private fun isOnMobileData(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network, or no capabilities for it, counts as not mobile, so the download is
        // allowed.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /** The download of one request; its task id is the request's URL. */
    internal class FileDownloadTask(ctx: Context, val request: DownloadRequest) : BackgroundTask(ctx) {

        /** Set once the work is over: null when the file is complete, else what went wrong. */
        @Volatile
        var outcome: String? = null
            private set

        @Volatile
        var isOver = false
            private set

        override fun getTaskId(): String = request.url

        override fun getTitle(ctx: Context): String = request.name.ifEmpty { File(request.targetUri.path!!).name }

        override fun doWork(): String {
            // Only IOException is retried; any other exception skips the outcome and the
            // notification, and only the finally block runs.
            val attempts = if (request.isRetryOnFailure) 3 else 1
            try {
                var failure: IOException? = null
                for (attempt in 1..attempts) {
                    if (wasCancelled()) break
                    try {
                        load()
                        failure = null
                        break
                    } catch (e: IOException) {
                        failure = e
                    }
                }
                // A cancelled load returns without throwing, so failure is null then; cancellation
                // is checked first and gives its own message.
                val msg = when {
                    wasCancelled() -> getContext().getString(R.string.dl_canceled)
                    failure != null -> failure.message ?: failure.toString()
                    else -> null
                }
                outcome = msg
                notifyEnd(msg)
                // Errors leave doWork by throwing, with the message already in outcome for anyone
                // polling it.
                if (msg != null) throw IOException(msg)
                return getContext().getString(R.string.dl_finished)
            } finally {
                isOver = true
            }
        }

        private fun load() {
            val target = File(request.targetUri.path!!)
            // The target path is written only once the whole body has arrived; e.g. a.zip is
            // streamed into a.zip.part.
            val part = File(target.parentFile, target.name + ".part")
            target.parentFile?.mkdirs()
            val conn = URL(request.url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${conn.responseCode} ${conn.responseMessage ?: ""}".trim())
                }
                // This is -1 when the server sends no length; progress then reports -1 as the
                // total and the length check below is skipped.
                val total = conn.contentLengthLong
                var loaded = 0L
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            if (wasCancelled()) break
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            loaded += n
                            publishProgress(loaded, total, getTitle(getContext()))
                        }
                    }
                }
                if (wasCancelled()) {
                    part.delete()
                    return
                }
                // A body cut short, e.g. 4,000 of 10,000 bytes, throws and is retried; the next
                // attempt truncates the .part file.
                if (total >= 0 && loaded != total) throw IOException("$loaded of $total bytes")
                // When the rename fails, the part is copied over the target and then removed.
                if (!part.renameTo(target)) {
                    part.copyTo(target, true)
                    part.delete()
                }
            } finally {
                conn.disconnect()
            }
        }

        /** With notifications on, the end of the download is told in one. */
        private fun notifyEnd(error: String?) {
            if (!request.isShowNotification) return
            val ctx = getContext()
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.dl_channel), NotificationManager.IMPORTANCE_LOW))
            }
            val notification = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getTitle(ctx))
                .setContentText(error ?: ctx.getString(R.string.dl_finished))
                .build()
            try {
                // The URL's hash is the notification id, so a later download of the same URL
                // replaces its notification; without permission nothing is shown.
                NotificationManagerCompat.from(ctx).notify(request.url.hashCode(), notification)
            } catch (e: SecurityException) {
                // notifications not permitted
            }
        }
    }

    companion object {
        private const val CHANNEL = "downloads"

        @Volatile
        private var instance: DownloadManager? = null

        @JvmStatic
        fun instance(ctx: Context): DownloadManager =
            instance ?: synchronized(this) {
                instance ?: DownloadManager(ctx.applicationContext).also { instance = it }
            }
    }
}

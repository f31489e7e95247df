/*
 * Runs one map task and tracks its state for display: execute wraps the subclass's runTask with
 * the running and succeeded flags, records how long it took, and turns any thrown exception into
 * an Error result with a formatted lastError. getTitle and getStatusText read the same flags and
 * lastError to build their text, so they reflect only the most recent execute call. Subclasses
 * supply runTask and may override setRunning and setSucceeded, which execute calls in a fixed
 * order.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import theme.CommonStrings
import theme.CompassDrawView
import app.geo.ErrorFormatter
import app.geo.Logger
import java.io.File

abstract class AbstractMapTask(
    ctx: Context,
    @JvmField val label: MapTask.TaskMessage,
    private val progressLabel: String = ctx.getString(CommonStrings.in_progress),
) : MapTask {

    private var succeeded = false
    /**
     * Starts true, so a task that has never been executed reports itself as running in getTitle
     * and getStatusText.
     */
    private var running = true

    @JvmField var lastError: MapTask.TaskMessage? = null

    private var durationMs = 0L

    private var enabled = false

    /**
     * Running takes priority over success. With label "Sync" and progressLabel "in progress", a
     * running task shows "Sync : in progress". A finished task shows the bare label, or the label
     * followed by the failed string and "!".
     */
    override fun getTitle(ctx: Context): String {
        return when {
            isRunning() -> {
                StringBuilder().append(label.text).append(" : ").append(progressLabel).toString()
            }
            isSucceeded() -> label.text
            else -> {
                StringBuilder().append(label.text).append(" : ").append(ctx.getString(CommonStrings.failed)).append("!")
                    .toString()
            }
        }
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun execute(ctx: FragmentActivity, cacheRootDir: File): MapTask.TaskResult {
        setRunning(true)
        lastError = null
        return try {
            val start = System.currentTimeMillis()

            val ret = runTask(ctx, cacheRootDir)

            // Any result other than TaskResult.Error counts as success.
            setSucceeded(ret != MapTask.TaskResult.Error)
            durationMs = System.currentTimeMillis() - start

            ret
        } catch (e: Exception) {
            Logger.log(e)
            // On an exception, succeeded is cleared and lastError is set. lastError is reset at
            // the start of the next run.
            setSucceeded(false)
            lastError = MapTask.TaskMessage(ErrorFormatter.format(e, ctx.getString(CommonStrings.error)))
            MapTask.TaskResult.Error
        } finally {
            setRunning(false)
        }
    }

    override fun getIconResId(active: Boolean): Int {
        return if (active) CompassDrawView.active else CompassDrawView.inactive
    }

    override fun getStatusText(ctx: Context): String? {
        return when {
            isRunning() -> {
                progressLabel
            }
            // Once the task has stopped, a recorded error message takes precedence over the done
            // or failed text.
            lastError?.text != null -> {
                lastError?.text
            }
            else -> {
                return ctx.getString(if (isSucceeded()) CommonStrings.done else CommonStrings.failed)
            }
        }
    }

    override fun isSucceeded(): Boolean {
        return succeeded
    }

    override fun isRunning(): Boolean {
        return running
    }

    /**
     * Does nothing by default.
     *
     * @param ctx
     * @param cacheRootDir
     */
    open fun onPrepare(ctx: FragmentActivity, cacheRootDir: File) {}

    fun getLastError(): MapTask.TaskMessage? {
        return lastError
    }

    fun getLabel(): MapTask.TaskMessage {
        return label
    }

    fun setLastError(lastError: MapTask.TaskMessage?) {
        this.lastError = lastError
    }

    open fun setSucceeded(succeeded: Boolean) {
        this.succeeded = succeeded
    }

    open fun setRunning(running: Boolean) {
        this.running = running
    }

    abstract fun runTask(ctx: FragmentActivity, cacheRootDir: File): MapTask.TaskResult

}

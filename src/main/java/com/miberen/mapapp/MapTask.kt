package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * A task run on the storage root with a visible state: its title, status text and icon while it
 * runs and after it has finished (the system checks are such tasks).
 */
interface MapTask {

    /** A message for the user and, where given, the same in plain words for the log. */
    class TaskMessage(val text: String, val plainText: String? = null)

    /** Outcome of a run; Warn counts as passed. */
    enum class TaskResult { Ok, Warn, Error }

    fun getTitle(ctx: Context): String

    fun isEnabled(): Boolean

    fun execute(ctx: FragmentActivity, cacheRootDir: File): TaskResult

    fun getIconResId(active: Boolean): Int

    fun getStatusText(ctx: Context): String?

    fun isSucceeded(): Boolean

    fun isRunning(): Boolean

    /** The line shown under the title: the status text, empty when there is none. */
    fun getSummary(ctx: Context): String = getStatusText(ctx) ?: ""

    /** Whether the task is offered only to licensed (pro) users: none is, unless it says so. */
    fun requiresLicense(): Boolean = false
}

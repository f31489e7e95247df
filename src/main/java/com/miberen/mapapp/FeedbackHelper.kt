package com.miberen.mapapp

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import geo.ShareHelper

/**
 * The "send feedback" menu entry: opens a mail whose text names the app version and the device,
 * for the user to write the feedback into.
 */
object FeedbackHelper {

    fun sendFeedback(activity: Activity) {
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val appName = activity.getString(R.string.app_name)
        val text = "\n\n--\n$appName ${version ?: "?"}\n" +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n"
        ShareHelper.sendEmail(activity, null, "", "$appName feedback", text, "message/rfc822")
    }
}

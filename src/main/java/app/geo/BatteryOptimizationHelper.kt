/*
 * Sends the user to the system screens for exempting this app from battery optimization, and
 * reports whether optimization still applies. A boolean resource picks the path. When it is set,
 * the per-app request dialog opens for this package. Otherwise the general exemption list opens,
 * but only if some activity can handle it. Launch failures are logged through Logger rather than
 * thrown.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.miberen.mapapp.IdResources

object BatteryOptimizationHelper {

    private fun canResolveBatterySettings(context: Context): Boolean {
        val pi = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // A null result means no activity on the device handles the settings action, so the caller
        // skips the launch.
        val resolveInfo = context.packageManager?.resolveActivity(pi, 0)
        return resolveInfo != null
    }

    /**
     * Checks if this feature should be used
     */
    fun isBatteryPromptEnabled(ctx: Context): Boolean {
        return ctx.resources.getBoolean(IdResources.battery_prompt_enabled)
    }

    fun isOptimizingBattery(ctx: Context): Boolean {
        val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Negated, so true means the system still applies battery optimization to this package.
        return !powerManager.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    fun requestIgnoreBatteryOptimization(activity: Activity) {
        val appCtx = activity.applicationContext

        if (activity.resources.getBoolean(IdResources.battery_prompt_enabled)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package: URI tells the dialog which app the request is for.
                    data = Uri.parse("package:${appCtx.packageName}")
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                Logger.report(e)
            }
        } else {
            if (canResolveBatterySettings(appCtx)) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e: Exception) {
                    Logger.report(e)
                }
            }
        }
    }
}

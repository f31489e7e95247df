package app.geo

import android.content.Context
import android.content.pm.PackageManager

/** Whether the device has a camera to take photos with. */
object AdProvider {
    @JvmStatic
    fun isAvailable(ctx: Context): Boolean = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
}

/*
 * Maps runtime permission names to title and description string resources, and checks one
 * permission's grant result. It also opens the app's system settings page, and requests a
 * permission either directly or through a rationale dialog. Both lookups return -1 for any
 * permission they don't list.
 */
package app.geo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import app.dialog2.PermissionRationaleFragment
import com.miberen.mapapp.IdResources
import com.miberen.mapapp.StringIds2
import theme.CommonStrings

object PermissionHelper {

    fun getPermissionTitleRes(permission: String): Int {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> StringIds2.permTitleNotifications
            Manifest.permission.READ_EXTERNAL_STORAGE -> StringIds2.permTitleStorage
            // Background, fine and coarse location share one title, though background location
            // gets its own description below.
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> StringIds2.permTitleLocation
            else -> -1
        }
    }

    fun getPermissionDescriptionRes(permission: String): Int {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> StringIds2.permDescNotifications
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> StringIds2.permDescBackgroundLocation
            Manifest.permission.READ_EXTERNAL_STORAGE -> StringIds2.permDescStorage
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION -> StringIds2.permDescLocation
            else -> -1
        }
    }

    /**
     * See if a given [searchedPermission] is in the [grantResults] as granted.
     * @return true if the permission was found with the value of [PackageManager.PERMISSION_GRANTED]
     */
    fun isPermissionGranted(
        searchedPermission: String,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Walks permissions and grantResults in parallel by index and returns at the first name
        // match. A permission absent from the array counts as not granted, and grantResults needs
        // an entry for each index reached. Example: permissions [A, B] with results [granted,
        // denied] gives true for A, false for B and false for C.
        for (i in permissions.indices) {
            val permission = permissions[i]
            if (permission == searchedPermission) {
                return (grantResults[i] == PackageManager.PERMISSION_GRANTED)
            }
        }

        return false
    }

    fun openAppSettings(ctx: Context) {
        try {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Builds a "package" URI from the package-name string resource, which points the
            // settings screen at this app's details page.
            val uri =
                Uri.fromParts("package", ctx.getString(StringIds2.appPackageName), null)
            intent.data = uri
            // NEW_TASK lets the settings activity start even when ctx is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(ctx, CommonStrings.genericError, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Request a given [permission] with the code [reqCode].
     * A dialog explaining the request is shown first if the app is configured
     * to always do so or if the system recommends a rationale; otherwise the
     * system's permission request UI is invoked directly.
     */
    fun requestPermission(
        activity: FragmentActivity,
        permission: String,
        reqCode: Int
    ) {
        // The resource flag forces the rationale dialog even when the system would not recommend
        // one.
        if (activity.resources.getBoolean(IdResources.alwaysShowPermissionRationale) || ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                permission
            )
        ) {
            val dlg = PermissionRationaleFragment()
            // The rationale dialog gets the permission and request code in its arguments, keyed
            // "permission" and "reqCode".
            val args = Bundle()
            args.putString("permission", permission)
            args.putInt("reqCode", reqCode)
            dlg.arguments = args

            DialogHelper.showFragment(activity, dlg)
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(permission), reqCode
            )
        }
    }
}

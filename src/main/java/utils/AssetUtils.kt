package utils

import android.content.res.AssetManager
import java.io.IOException
import java.util.Locale

/** Helpers for files of the app's assets. */
object AssetUtils {

    /** The name of the asset for the device's language: "help", ".html" gives "help_de.html". */
    @JvmStatic
    fun getLocalizedName(baseName: String, extension: String): String =
        baseName + "_" + Locale.getDefault().language + extension

    /** Whether the assets hold a file of this name. */
    @JvmStatic
    fun exists(assets: AssetManager, name: String): Boolean = try {
        assets.open(name).close()
        true
    } catch (e: IOException) {
        false
    }
}

/*
 * Builds the root settings screen by inflating the XML, filling list summaries, and then pruning
 * entries by condition. The tablet entry goes through PrefUtils. The restore entry goes when the
 * app is not licensed, and the subscription entry when billing reports no current SKU. The rate
 * entry goes when preferences are unavailable or the app is already rated, and data protection
 * goes when its boolean resource is false. It also shows the tile cache root path, which opens the
 * activity's picker when clicked, and binds the coordinate preferences. The host activity must be
 * a V11OptionsActivity, because the locale and tile-cache handlers cast to it.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.miberen.mapapp.ActivityRegistry
import com.miberen.mapapp.AppStorageHelper
import com.miberen.mapapp.BoolRes
import model.PrefUtils
import model.PrefUtils.PrefUtilsListener
import com.miberen.mapapp.PrefXmlRes
import com.miberen.mapapp.prefs.V11OptionsActivity

/**
 * Root preferences fragment.
 */
class MainPrefsFragment : BasePrefsFragment(), PrefUtilsListener {

    /**
     * Set in onCreatePreferences and used by the listener callbacks below.
     */
    private lateinit var prefUtils: PrefUtils

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefXmlRes.prefs)

        updateSummaries(preferenceScreen)

        val ctx = requireContext()
        prefUtils = PrefUtils(ctx)

        resources.getBoolean(BoolRes.inAppTablet)
        prefUtils.removePreference(this, "pref_screen_root", "prefs_tablet")

        val act = activity
        val rootScreen = findPreference<PreferenceScreen>("pref_screen_root")

        // Without an attached activity, the license and subscription checks are skipped and both
        // entries stay.
        if (act != null) {
            if (!AppStorageHelper.isLicensed(act.application)) {
                val prefRestore = findPreference<Preference>("prefs_restore")
                // Both entries sit in the pref_cat_app category, and removal needs both the entry
                // and the category to be found.
                val catApp = rootScreen?.findPreference<PreferenceCategory>("pref_cat_app")
                if (prefRestore != null && null != catApp) {
                    catApp.removePreference(prefRestore)
                }
            }

            val sp = ActivityRegistry.get(ctx)
            val licensing =
                sp.getBillingManager(act.application).getCurrentSku()
            // When the billing manager has no current SKU, the subscription entry is hidden.
            if (null == licensing) {
                removeSubscriptionPref(this, rootScreen)
            }
        }

        val prefs = getSharedPrefs()
        // Unavailable preferences are treated like an already rated app, so the rate entry is
        // removed.
        if (prefs == null || prefs.getBoolean("app_rated", false)) {
            val prefRestore = findPreference<Preference>("prefscreen_app_rate")
            val catApp = rootScreen?.findPreference<PreferenceCategory>("pref_cat_app")
            if (prefRestore != null && null != catApp) {
                catApp.removePreference(prefRestore)
            }
        }

        if (!isDataProtectionEnabled(ctx)) {
            prefUtils.removePreference(this, "pref_screen_root", "pkey_dataprotection")
        }

        val tileCacheRoot: Preference? = findPreference("tileCacheRoot")
        if (tileCacheRoot != null) {
            val sr = AppStorageHelper.getStorageRoot(ctx)
            // The summary shows the absolute path of the current storage root.
            tileCacheRoot.summary = sr.absolutePath
            tileCacheRoot.setOnPreferenceClickListener {
                onTileCacheClick(this, it)
            }
        }

        val defCoordFormatPref: Preference? = findPreference("pref_def_coord_format")
        val defCoordRefPref: Preference? = findPreference("pref_def_coord_ref")

        if (null != defCoordFormatPref && null != defCoordRefPref)
            // Binding happens only when both coordinate keys exist on this screen.
            prefUtils.bindCoordPrefs(defCoordFormatPref, defCoordRefPref, this)
    }

    private fun isDataProtectionEnabled(ctx: Context): Boolean =
        resources.getBoolean(BoolRes.dataProtection)


    override fun getSharedPrefs(): SharedPreferences? =
        preferenceScreen.sharedPreferences

    override fun findPref(key: CharSequence): Preference? {
        return findPreference(key)
    }

    override fun onListValueChanged(
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        // Gives PrefUtils this fragment so it can look up the other preference.
        prefUtils.applyListValue(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        // Runs after the base summary refresh; a host activity of any other type would throw
        // ClassCastException.
        if (key == "cb_custom_locale") {
            (activity as V11OptionsActivity).onCustomLocaleChanged()
        }
    }

    /**
     * Does nothing unless the entry, the root screen and its pref_cat_app category are all found.
     */
    private fun removeSubscriptionPref(f: MainPrefsFragment, rootScreen: PreferenceScreen?) {
        val pref = f.findPreference<Preference>("prefs_subscription")
        if (pref != null && rootScreen != null) {
            val catApp = rootScreen.findPreference<PreferenceCategory>("pref_cat_app")
            if (catApp != null) catApp.removePreference(pref)
        }
    }
}

/**
 * Returning true marks the click as handled, so there is no further default handling.
 */
private fun onTileCacheClick(fragment: MainPrefsFragment, preference: Preference): Boolean {
    (fragment.activity as V11OptionsActivity).selectTileCacheRoot()
    return true
}

/*
 * Joins strings and resource strings and turns HTML into styled text. `getStringWithSuffix` reads
 * its base text through `getStringSafe`, then appends each suffix in order.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.Spanned
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

object StringHelper {

    /**
     * concatenate a given list of objects using their String representation
     *
     * @param parts the parts to concatenate.
     * @return the concatenating string.
     */
    fun concat(vararg parts: Any?): String {
        val sb = StringBuilder()
        for (part in parts) {
            // A null part appends "null", because Kotlin's `toString` on a nullable value gives
            // that text.
            val msg = if (part is String) part else part.toString()
            sb.append(msg)
        }
        return sb.toString()
    }

    fun fromHtml(msg: String): Spanned {
        return HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * A null context gives an empty string, unlike the fallback text of `getStringSafe`.
     */
    fun getStringWithSuffix(context: Context?, @StringRes resId: Int, vararg suffix: String): String {
        if (context == null) {
            return ""
        }

        val sb = StringBuilder(getStringSafe(context, resId))
        for (part in suffix) {
            sb.append(part)
        }
        return sb.toString()
    }

    fun concatWith(msg: String, vararg suffix: String): String {
        val sb = StringBuilder(msg)
        for (part in suffix) {
            sb.append(part)
        }
        return sb.toString()
    }

    fun getStringSafe(context: Context?, @StringRes resId: Int): String {
        // Reads through the application context. When the context or its application context is
        // null, it returns the fixed text "err: frs!" instead of throwing.
        return if (context != null && context.applicationContext != null) {
            context.applicationContext.resources.getString(resId)
        } else "err: frs!"

    }
}

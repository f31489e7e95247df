/*
 * Models entries of a navigation list. The base label is null. `TextItem` holds a fixed title and
 * subtitle, while `ViewItem` subclasses build their own view. `LinkItem` carries a URL and takes
 * its label from a string resource. `AnnotationItem` shows the string resource named by its load
 * error's `code`.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import theme.CommonStrings

abstract class NavItem {

    var activity: FragmentActivity? = null

    open fun getLabel(ctx: Context): String? {
        return null
    }

    /**
     * Item with a plain text label and an optional subtitle.
     */
    open class TextItem(private val title: String?, private val subtitle: String? = null) : NavItem() {
        override fun getLabel(ctx: Context) = title

        fun getSubtitle() = subtitle
    }

    abstract class ViewItem : NavItem() {
        abstract fun createView(ctx: Context, inflater: LayoutInflater, parent: ViewGroup): View
    }

    /**
     * Text item that links to a page or other URI.
     */
    class LinkItem(private val linkURL: String, private val labelRes: Int = CommonStrings.link_label) : NavItem() {
        fun getLinkUrl() = linkURL

        /**
         * A `labelRes` of -1 falls back to the base label, which is null.
         */
        override fun getLabel(ctx: Context): String? =
            if (labelRes != -1) {
                ctx.getString(labelRes)
            } else {
                super.getLabel(ctx)
            }
    }

    /**
     * A null title is passed up, but the overriding label ignores it.
     */
    class AnnotationItem(private val annotation: TiledMapLayer.LoadError, subtitle: String? = null) : TextItem(null, subtitle) {
        override fun getLabel(ctx: Context) = ctx.getString(annotation.code)
    }
}

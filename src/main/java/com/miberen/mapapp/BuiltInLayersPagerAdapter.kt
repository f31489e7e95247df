/*
 * Dialog tabs that list map layers: tab 0 holds base layers, tab 1 holds overlays, and any other
 * position is handled by the superclass. Each page splits the built-in layer infos by class name
 * against its own list. The matching and non-matching halves go to the primary and secondary
 * groups, and user layers form a third group. The resulting group labels and children are returned
 * as GroupsAndChildren.
 */
package com.miberen.mapapp

import androidx.fragment.app.Fragment
import app.layers.LayerGroupLabels
import app.routes.CacheDownloader

/**
 * Tabs for built-in map layers and overlays.
 *
 */
class BuiltInLayersPagerAdapter : MapLayerTabsDialogFragment() {

    /**
     * Positions other than 0 and 1 fall through to the superclass.
     */
    override fun createTab(position: Int): Fragment {
        return when (position) {
            0 -> BaseLayersPage()
            1 -> OverlaysPage()
            else -> super.createTab(position)
        }
    }

    class BaseLayersPage : LayerListFragment() {

        /**
         * Every built-in element is cast to CacheDownloader.LayerInfo, so any other element type
         * throws ClassCastException.
         */
        override fun buildGroupList(builtInLayersLabel: String, layerInfosBuiltin: ArrayList<*>, layerInfosUser: ArrayList<*>?): GroupsAndChildren {
            val groupList = ArrayList<String>()
            val childList = ArrayList<Any>()

            //split built in caches
            val parts = layerInfosBuiltin.partition {
                (it as CacheDownloader.LayerInfo).className in builtInCacheClasses
            }
            // parts.first holds the infos whose class is in builtInCacheClasses. Groups are passed
            // in the order primary, secondary, user.
            addGroupIfNotEmpty(LayerGroupLabels.PRIMARY, groupList, childList, parts.first)
            addGroupIfNotEmpty(TextIds.SECONDARY, groupList, childList, parts.second)
            addGroupIfNotEmpty(TextIds.USER, groupList, childList, layerInfosUser)

            return GroupsAndChildren(groupList, childList)
        }

        companion object {
            /**
             * Fully qualified class names, compared against LayerInfo.className.
             */
            private val builtInCacheClasses =
                arrayListOf<String>(
                    TeneriffaMTNRasterTileCacheInfo::class.java.name,
                    TeneriffaAerialTileCacheInfo::class.java.name,
                )
        }
    }

    /**
     * Splits its infos the opposite way to BaseLayersPage: the listed overlay classes go to the
     * secondary group.
     */
    class OverlaysPage : MapLayerToggleTabFragment() {
        override fun buildGroupList(
            builtInLayersLabel: String,
            layerInfosBuiltin: ArrayList<*>,
            layerInfosUser: ArrayList<*>?
        ): GroupsAndChildren {
            val groupList = ArrayList<String>()
            val childList = ArrayList<Any>()
            //split built in overlays
            val parts = layerInfosBuiltin.partition {
                (it as CacheDownloader.LayerInfo).className in overlayCacheClasses
            }
            // parts.second holds the infos whose class is not in overlayCacheClasses, and these
            // form the primary group.
            addGroupIfNotEmpty(LayerGroupLabels.PRIMARY, groupList, childList, parts.second)
            addGroupIfNotEmpty(TextIds.SECONDARY, groupList, childList, parts.first)
            addGroupIfNotEmpty(TextIds.USER, groupList, childList, layerInfosUser)

            return GroupsAndChildren(groupList, childList)
        }

        companion object {
            /**
             * Fully qualified overlay class names, checked in the partition above.
             */
            private val overlayCacheClasses = arrayListOf<String>(
                AtlTileCacheInfo.AtlHillshadingOverlay::class.java.name,
                AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java.name,
            )
        }
    }
}

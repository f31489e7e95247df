/*
 * Maps each map mode to a fixed string key and falls back to a caller-supplied default for modes
 * without one.
 */
package com.miberen.mapapp

class ModeKeyResolver {

    enum class MapMode {
        Undefined, Track, Goto, P2PRouteNavigation, Navigation, LocateMe
    }

    private fun mapModeToKey(mode: MapMode): String? {
        return when (mode) {
            MapMode.Goto -> "cb.df.goto"
            MapMode.P2PRouteNavigation -> "cb.df.route"
            MapMode.Navigation -> "cb.df.navigation"
            MapMode.Track -> "cb.df.record"
            MapMode.LocateMe -> "cb.df.locate_me"
            else -> null
        }
    }

    /**
     * Undefined has no key, so it yields defKey.
     */
    fun getModeKey(mode: MapMode, defKey: String) = mapModeToKey(mode) ?: defKey

    companion object
}

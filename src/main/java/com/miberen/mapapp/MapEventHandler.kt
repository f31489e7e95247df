package com.miberen.mapapp

/**
 * The map screen as its fragments and dialogs reach it: it hands out its overlay manager.
 */
interface MapEventHandler {

    fun getOverlayManager(id: Int): OverlayManager?

    fun getMapComponent(): OverlayManager? = getOverlayManager(0)

    companion object {
        /** The overlay manager of [host] if it is a map screen, else null. */
        fun getOverlayManager(host: Any?): OverlayManager? = (host as? MapEventHandler)?.getOverlayManager(0)

        fun overlayManagerOf(host: Any?): OverlayManager? = getOverlayManager(host)

        fun getMapComponent(host: Any?): OverlayManager? = getOverlayManager(host)
    }
}

package sensors

/** The map's events as a map provider (MapProvider.setOnMapListener) hands them on. */
object MapEventSource {
    /** Receives the map events of a map provider. */
    interface Listener
}

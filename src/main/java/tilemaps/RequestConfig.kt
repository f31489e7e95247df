package tilemaps

/**
 * How a screen's map asks for its tiles: what is required of the online source and of the
 * offline cache, and the layer asked for when a request names none.
 */
class RequestConfig(val online: Mode, val offline: Mode, val defaultId: Long) {

    enum class Mode {
        /** Tiles are requested from this source. */
        MUST
    }
}

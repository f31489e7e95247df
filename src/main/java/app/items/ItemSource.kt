package app.items

/**
 * The kinds of items a variant of the app can add to its screens (ActivityRegistry.getItems).
 */
object ItemSource {
    enum class MGRS { MapMarker }
}

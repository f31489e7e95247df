package model

/**
 * A tiled map layer's legend (TiledMapLayer.legend); layers without one return null.
 */
open class Legend

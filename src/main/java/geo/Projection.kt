package geo

/**
 * The projection a tiled map layer and the map view draw in, named by its EPSG code (3857 for Web
 * Mercator, the default of TiledMapLayer.projectionId).
 */
data class Projection(val epsgCode: Int)

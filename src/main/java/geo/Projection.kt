package geo

/** The projection a map layer is drawn in, by its EPSG code (3857: web mercator). */
class Projection(val epsgCode: Int)

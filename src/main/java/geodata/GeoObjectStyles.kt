package geodata

/** The style an object is drawn with. */
object GeoObjectStyles {
    @JvmStatic
    fun styleOf(obj: GeoObject): GeoObjectStyle = obj.style
}

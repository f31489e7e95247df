package sensors

/** A stored measurement (see routes.MeasurementManager): kind 0 a measurement, else a track. */
class Measurement(
    @JvmField val id: Long,
    name: String,
    val type: Int,
    val time: Long,
    val note: String?,
    val thumbnailId: Long
) : ListItem {
    override fun getId(): Long = id

    var name: String = name
        private set

    fun rename(newName: String) {
        name = newName
    }
}

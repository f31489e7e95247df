package com.miberen.mapapp

import android.location.Location
import sensors.BoundingBox
import sensors.WaypointItem

/**
 * A vector shape of the shapes store: a file of the shapes/ folder with its name, description,
 * time, area and, for files holding several features, the collection mark. It is an item of the
 * item lists (never a folder).
 */
class ShapeItem(
    id: Long,
    name: String?,
    var description: String?,
    val time: Long,
    val path: String,
    private val bbox: BoundingBox?,
    private val collection: Boolean,
    val cloudId: Long = -1L
) : WaypointItem(id, name, false) {
    private val attributes = HashMap<String, Any?>()

    /** The centre of the shape's area, or null when the file gave no coordinates. */
    val location: Location?
        get() = bbox?.let { b ->
            Location("shape").also {
                it.latitude = (b.north + b.south) / 2.0
                it.longitude = (b.east + b.west) / 2.0
            }
        }

    fun getBBox(): BoundingBox? = bbox

    fun isCollection(): Boolean = collection

    /** Collections are opened through their menu. */
    fun hasPopupMenu(): Boolean = collection

    fun getAttribute(key: String): Any? = attributes[key]

    fun setAttribute(key: String, value: Any?) {
        attributes[key] = value
    }
}

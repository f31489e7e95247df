package app.export

/** Writes KMZ: the KML of [KmlWriter], zipped. */
class KmzExporter : KmzWriter(KmlWriter())

package app.export

/**
 * Options handed from an import's caller through the parsers to the collecting [TrackSink].
 * The parsers of this package read none yet; the type keeps their signatures open for them.
 */
class ImportOptions

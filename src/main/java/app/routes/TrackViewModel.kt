package app.routes

/**
 * The track screens reach the track store (tracks.db) under this name: one store under two names.
 */
typealias TrackViewModel = TrackDatabase

package com.miberen.mapapp

typealias MapLayerTabsDialogFragment = MapLayerToggleTabsDialogFragment

/** What [MapLayerToggleDialogFragment] asks of the map screen (or of its target fragment). */
typealias MapLayerToggleDialogCallback = IMapEventHandler

package com.miberen.mapapp

/** The overlay list tab: the layers, tiled overlays and map overlays of the map view. */
typealias OverlayListTabFragment = MapTiledAndMapViewOverlaysListTabFragment

typealias OverlaysFragment = MapTiledAndMapViewOverlaysListTabFragment

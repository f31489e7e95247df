package com.miberen.mapapp

/**
 * An entry of a layer's tile information list, built from its cache info.
 */
class AnnotationItem(val error: TiledMapLayer.LoadError)

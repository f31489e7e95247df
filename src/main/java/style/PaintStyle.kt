package style

/**
 * How a layer's vector content is painted (given by layers that have one).
 */
interface PaintStyle

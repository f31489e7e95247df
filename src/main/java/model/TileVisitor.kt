package model

/** Walking over the map tiles a shape covers, zoom level by zoom level. */
object TileVisitor {

    /** Told each tile (x, y at a zoom level) as it is reached, then that the walk is over. */
    interface TileCallback {
        fun onTile(x: Long, y: Long, zoom: Int)
        fun onFinished()
    }

    /** Counts the tiles reported to it. */
    class TileCounter : TileCallback {
        var tileCount = 0L
            private set

        override fun onTile(x: Long, y: Long, zoom: Int) {
            tileCount++
        }

        override fun onFinished() {}
    }
}

package app.layer

import com.miberen.mapapp.TileMapPreviewFragment

/**
 * A wizard page with a map preview: the page puts its [TileMapPreviewFragment] here when it
 * creates its view.
 */
abstract class LayoutFragment : LoadableFragment() {

    /** The page's title (a string resource), 0 for none. */
    open val titleId: Int
        get() = 0

    override val title: Int
        get() = titleId

    lateinit var mapFragment: TileMapPreviewFragment

    fun getMapPreviewFragment(): TileMapPreviewFragment = mapFragment

    fun setMapPreviewFragment(fragment: TileMapPreviewFragment) {
        mapFragment = fragment
    }
}

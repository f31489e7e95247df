package app.layer

import androidx.viewpager2.adapter.FragmentStateAdapter
import app.routes.CacheDownloader

/**
 * The pager host of the layer screens made of pages (the tile layer search, the tile file
 * viewer): the wizard's pager and button ([AbstractAddMapWizardFragment]), for a layer the
 * screen may start from.
 */
abstract class BaseTileFragment<A : FragmentStateAdapter> : AbstractAddMapWizardFragment<A>() {

    /** The layer whose tabs the screen starts from; null: a new layer. */
    protected open fun getTabConfig(): CacheDownloader.LayerInfo? = null

    /** The layer offered as an overlay on the screen's pages; null: none. */
    open fun getOverlayOptions(): CacheDownloader.LayerInfo? = null
}

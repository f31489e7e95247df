/*
 * Adapts a list of MapIconProvider.MapIcon entries to a RecyclerView. Each holder gets one
 * inflated map_icon_item view, and binding sets the image resource of the icon at that position. A
 * tap on an icon forwards that icon's iconId to the optional listener.
 */
package app.dialog2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapIconProvider
import com.miberen.mapapp.ViewIds

class MapIconAdapter(
    ctx: Context,
    private val icons: List<MapIconProvider.MapIcon>,
    private val listener: OnIconSelectedListener?
) : RecyclerView.Adapter<MapIconAdapter.IconViewHolder>() {

    private val context = ctx
    private val inflater = LayoutInflater.from(context)

    /**
     * This callback receives the iconId of the tapped icon, not its adapter position.
     */
    interface OnIconSelectedListener {
        fun onIconSelected(iconId: Int)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(ViewIds.iv_icon)
    }

    /**
     * The click listener is replaced on every bind, so a recycled holder always reports the icon
     * at its current position. When listener is null, taps do nothing.
     */
    fun bindIcon(holder: IconViewHolder, position: Int) {
        val mapIcon = icons[position]
        holder.icon.setImageResource(mapIcon.iconResId)
        holder.icon.setOnClickListener {
            listener?.onIconSelected(mapIcon.iconId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = inflater.inflate(LayoutIds.map_icon_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount(): Int = icons.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        bindIcon(holder, position)
    }
}

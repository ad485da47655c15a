/*
 * Lists favorite wallpapers as thumbnails, each with a filled or outlined heart icon. setItems
 * replaces the list, and each bind sets the icon from isSelected and stores the item on its
 * holder. Tapping the container flips isSelected on that same WallpaperItem, saves the flag
 * through WallpaperUtils.setFavoriteFlag and redraws only the icon, without notifying the adapter.
 * Tapping the thumbnail passes the item to onItemClick.
 */
package app.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualano.alessio.topwallpapers.R
import wallpaper2.WallpaperItem
import wallpaper.WallpaperUtils

class FavoritesAdapter(
    private val mContext: Context,
    val onItemClick: (WallpaperItem) -> Unit
) : RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

    /**
     * Starts empty, so the list shows nothing until setItems is called.
     */
    private var items: List<WallpaperItem> = listOf()

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]
        // A filled heart means isSelected is true, and an outlined heart means it is false.
        val favIconResId = if (item.isSelected) R.drawable.ic_baseline_favorite_24 else R.drawable.ic_baseline_favorite_border_24
        viewHolder.favIcon.setImageResource(favIconResId)
        viewHolder.setItem(item)
        val url = WallpaperUtils.getThumbnailUrl(item.imageId)
        Glide.with(mContext).load(url).into(viewHolder.thumbnail)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_fav_item, viewGroup, false)
        // Each row's height comes from WallpaperUtils; the cast requires mContext to be an
        // Activity.
        view.layoutParams.height = WallpaperUtils.getItemHeight(mContext as Activity)
        return ViewHolder(view, mContext)
    }

    /**
     * With notify set to false the list is swapped but RecyclerView is not told, so the caller has
     * to trigger a refresh itself.
     */
    fun setItems(favs: List<WallpaperItem>, notify: Boolean = true) {
        items = favs
        if (notify) {
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(v: View, mContext: Context) : RecyclerView.ViewHolder(v) {

        private var item: WallpaperItem? = null
        private val context: Context = mContext
        val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val container: View = v.findViewById(R.id.container)
        val favIcon: ImageView = v.findViewById(R.id.fav_icon)

        init {
            container.setOnClickListener { toggleFavorite(it) }
            thumbnail.setOnClickListener {
                // Before the first bind item is null and the tap is ignored.
                item?.let { onItemClick(it) }
            }
        }

        fun setItem(item: WallpaperItem?) {
            this.item = item
        }

        private fun toggleFavorite(view: View) {
            // Mutates the WallpaperItem instance held in the adapter's list, so a later rebind
            // shows the toggled state; unfavoriting leaves the item in the list. The !! calls
            // require setItem to have run first.
            item!!.isSelected = !item!!.isSelected
            WallpaperUtils.setFavoriteFlag(context, item!!.imageId, item!!.isSelected)
            val favIconResId = if (item!!.isSelected) R.drawable.ic_baseline_favorite_24 else R.drawable.ic_baseline_favorite_border_24
            favIcon.setImageResource(favIconResId)
        }
    }
}

/*
 * Shows a category's wallpapers in a RecyclerView, mixed with native ad slots. Category.companion
 * decides whether an adapter position holds a wallpaper or an ad, and maps wallpaper positions to
 * wall indexes. getItemViewType and onBindViewHolder both rely on that mapping, and the item count
 * includes the ad slots. Wallpaper rows load thumbnails with Glide and, for GIF categories, show a
 * lock icon or an unlocked badge based on the supplied callbacks. Ad rows are filled through
 * WallpaperUtils.populateNativeAd, or hidden when no ad is loaded for that position.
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
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.qualano.alessio.topwallpapers.R
import wallpaper2.Category
import wallpaper2.WallpaperItem
import wallpaper.WallpaperUtils

/**
 * isLocked and isAllUnlocked are queried on every bind, so a change in unlock state shows once
 * rows are rebound; mContext must be an Activity because onCreateViewHolder casts it.
 */
class CategoryAdapter(
    private val category: Category,
    private val mContext: Context,
    private val isLocked: (WallpaperItem) -> Boolean,
    val onItemClicked: (WallpaperItem) -> Unit,
    private val isAllUnlocked: () -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG = CategoryAdapter::class.java.simpleName
    }

    /**
     * Counts ad slots as well as wallpapers, so every position the other methods receive is an
     * adapter position, not a wall index.
     */
    override fun getItemCount(): Int = category.getCountWithAds()

    // view type 0 is a wallpaper item, 1 is a native ad
    override fun getItemViewType(position: Int): Int =
        if (Category.companion.isWallPosition(position)) {
            0
        } else {
            1
        }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                // Converts the adapter position into the wallpaper's index within the category;
                // both getWall and getImageId take this index, not the raw position.
                val index = Category.companion.toWallIndex(position)
                val vh = (viewHolder as ItemViewHolder)
                // Every wallpaper row gets a one-pixel padding on each side before its thumbnail
                // loads.
                with(vh.thumbnail) { setPadding(1, 1, 1, 1) }
                val item = category.getWall(index)
                // The holder's click listener reads this item when tapped, so it has to be set on
                // every bind for recycled holders to report the right wallpaper.
                vh.setItem(item)
                val url = WallpaperUtils.getThumbnailUrl(category.getImageId(index))
                // Lock state is only updated for GIF categories while not everything is unlocked;
                // otherwise neither show method runs and the lock views keep their current
                // visibility.
                if (!isAllUnlocked() && category.isGif()) {
                    if (isLocked(item)) {
                        vh.showLocked()
                    } else {
                        vh.showUnlocked()
                    }
                }
                // Glide ties the request to mContext and loads the thumbnail asynchronously into
                // the recycled ImageView.
                Glide.with(mContext)
                    .load(url)
                    .into(vh.thumbnail)
            }
            1 -> {
                // The ad lookup takes the raw adapter position, unlike the wallpaper branch, which
                // converts it first.
                val nativeAd = category.getAdAt(position)
                if (nativeAd != null) {
                    viewHolder.itemView.setVisibility(View.VISIBLE)
                    WallpaperUtils.populateNativeAd(nativeAd, (viewHolder as AdViewHolder).adView)
                } else {
                    // INVISIBLE keeps the slot's space in the layout, so an empty ad slot does not
                    // shift the rows around it.
                    viewHolder.itemView.setVisibility(View.INVISIBLE)
                }
            }
        }
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_item, viewGroup, false)
                // Every wallpaper row gets the height computed by WallpaperUtils; the cast throws
                // if mContext is not an Activity.
                view.layoutParams.height = WallpaperUtils.getItemHeight(mContext as Activity)
                ItemViewHolder(view, mContext)
            }
            1 -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.ad_unified, viewGroup, false)
                AdViewHolder(view)
            }
            else -> {
                // Any unknown view type falls back to a wallpaper row, built exactly like type 0.
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_item, viewGroup, false)
                view.layoutParams.height = WallpaperUtils.getItemHeight(mContext as Activity)
                ItemViewHolder(view, mContext)
            }
        }


    /**
     * Registers each asset view with the NativeAdView once, when the holder is created, so
     * populating an ad only has to fill those views with content.
     */
    class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adView: NativeAdView = view.findViewById<NativeAdView>(R.id.ad_view).apply {
            val mediaView = findViewById<MediaView>(R.id.ad_media)
            // FIT_CENTER scales the ad media to fit inside the view without cropping.
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            setMediaView(mediaView)

            // Register the view used for each individual asset.
            setHeadlineView(findViewById(R.id.ad_headline))
            setBodyView(findViewById(R.id.ad_body))
            setCallToActionView(findViewById(R.id.ad_call_to_action))
            setIconView(findViewById(R.id.ad_icon))
            setPriceView(findViewById(R.id.ad_price))
            setStarRatingView(findViewById(R.id.ad_stars))
            setStoreView(findViewById(R.id.ad_store))
            setAdvertiserView(findViewById(R.id.ad_advertiser))
        }
    }

    /**
     * Inner so that its click listener can reach the adapter's onItemClicked.
     */
    inner class ItemViewHolder(
        v: View, private val mContext: Context
    ) : RecyclerView.ViewHolder(v) {

        init {
            // The listener reads wall when tapped, not when the holder is created, so it follows
            // whatever setItem last stored.
            v.setOnClickListener {
                onItemClicked(wall)
            }
        }

        val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val lockIcon: ImageView = v.findViewById(R.id.lock_icon)
        private val unlockedBadge: View = v.findViewById(R.id.unlocked_badge)
        private lateinit var wall: WallpaperItem

        fun setItem(w: WallpaperItem) {
            wall = w
        }

        fun showUnlocked() {
            // The lock icon becomes INVISIBLE and keeps its space, while showLocked hides the
            // badge with GONE.
            lockIcon.setVisibility(View.INVISIBLE)
            unlockedBadge.setVisibility(View.VISIBLE)
        }

        fun showLocked() {
            lockIcon.setVisibility(View.VISIBLE)
            unlockedBadge.setVisibility(View.GONE)
        }

    }
}

/*
 * Lays out one category's walls as a grid in which ad slots are placed between wallpaper tiles.
 * The item count and each position's type come from Category, which maps an adapter position to
 * either an ad slot or a wall index. Ad slots are bound as hidden views. Wall tiles get a
 * thumbnail, an optional lock overlay and the data needed to open a pager at that wall. For
 * animated categories, the key manager decides whether a wall shows as locked.
 */
package com.qualano.alessio.topwallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.qualano.alessio.topwallpapers.common.Constants;
import com.qualano.alessio.topwallpapers.common.Utils;
import com.qualano.alessio.topwallpapers.model.Category;
import com.qualano.alessio.topwallpapers.model.Wall;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "GalleryAdapter";

    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private static final int DEFAULT_VIEW_TYPE = 0;

    private final KeyManager mKeyManager;
    private Context mContext;

    private Category category;

    public GalleryAdapter(Category category, Context context, KeyManager mKeyManager) {
        this.category = category;
        this.mContext = context;
        this.mKeyManager = mKeyManager;
    }

    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
    }

    @Override
    public int getItemCount() {
        // Counts walls and ad slots together, so adapter positions run over both.
        return category.getGalleryPlusAdSize();
    }

    @Override
    public int getItemViewType(int position) {
        // Category.isWallPosition splits positions into tiles and ad slots, and the two view types
        // select the layout inflated in onCreateViewHolder.
        return Category.isWallPosition(position) ? DEFAULT_VIEW_TYPE : UNIFIED_NATIVE_AD_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UnifiedNativeAd mUnifiedNativeAd = null;

        if (getItemViewType(position) == UNIFIED_NATIVE_AD_VIEW_TYPE) {
            // No ad is loaded, so the ad slot stays hidden.
            if (mUnifiedNativeAd == null) {
                // INVISIBLE keeps the slot's space in the grid, so the tiles around it do not
                // shift.
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        } else {
            // From here on position is a wall index with the ad slots removed, which is what
            // getWall, getImageId and the pager expect.
            position = Category.getPositionWithoutAds(position);

            ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.getImageView().setPadding(1, 1, 1, 1);

            Wall wall = category.getWall(position);

            // Animated categories open the GIF pager and others open the image pager; the class is
            // stored on the holder for its click listener.
            viewHolder.setClazz(category.isGifCategory() ? DisplayGifPagerActivity.class : DisplayImagePagerActivity.class);
            viewHolder.setSectionAndPosition(category.getSection(), position);

            String imageUrl = Utils.getThumbUrlFromId(category.getImageId(position));

            // Lock overlays are only changed for animated categories while not everything is
            // unlocked; otherwise the lock views keep whatever state they already had.
            if (!Constants.isAllUnlocked() && category.isGifCategory()) {
                if (mKeyManager.isLocked(wall)) {
                    viewHolder.showLock();
                } else {
                    viewHolder.hideLock();
                }
            }

            Glide.with(mContext).load(imageUrl).into(viewHolder.imageView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                View unifiedNativeLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.ad_unified, viewGroup, false);

                return new UnifiedNativeAdViewHolder(unifiedNativeLayoutView);
            case DEFAULT_VIEW_TYPE:
            default:
                View view = LayoutInflater.from(mContext).inflate(R.layout.image_row_gallery_item, viewGroup, false);
                // Needs an Activity context for the cast, and every wall tile gets the same height
                // from containerHeight.
                view.getLayoutParams().height = Utils.containerHeight((Activity) mContext);

                return new ViewHolder(view, mContext);
        }
    }

    /**
     * Reorders the category's walls in place and redraws every row, since each position may now
     * hold a different wall.
     */
    public void shuffleImages() {
        category.shuffleImages();
        notifyDataSetChanged();
    }

    static class UnifiedNativeAdViewHolder extends RecyclerView.ViewHolder {

        private UnifiedNativeAdView adView;

        UnifiedNativeAdViewHolder(View view) {
            super(view);
        }

        public UnifiedNativeAdView getAdView() {
            return null;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context mContext;
        private final ImageView imageView;
        private final ImageView lockView;
        private final View unlockView;

        /**
         * Set on each bind and sent as extras when the tile is tapped, so the pager opens on the
         * same section and wall.
         */
        private int section, position;

        private Class clazz;

        public ViewHolder(View view, Context context) {
            super(view);

            this.mContext = context;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPreview();
                }

                private void openPreview() {
                    Intent intent = new Intent(mContext, clazz);

                    intent.putExtra("com.qualano.alessio.blackwalls.SECTION", section);
                    intent.putExtra("com.qualano.alessio.blackwalls.POSITION", position);

                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_bottom_in, R.anim.nothing);
                }
            });

            imageView = (ImageView) view.findViewById(R.id.imageView);
            lockView = (ImageView) view.findViewById(R.id.lock);
            unlockView = view.findViewById(R.id.unlock_image);
        }

        public ImageView getImageView() {
            return imageView;
        }

        /**
         * Hides the lock icon and shows the unlocked marker; showLock removes that marker from the
         * layout with GONE rather than INVISIBLE.
         */
        public void hideLock() {
            lockView.setVisibility(View.INVISIBLE);
            unlockView.setVisibility(View.VISIBLE);

        }

        public void setClazz(Class clazz) {
            this.clazz = clazz;
        }

        public void setSectionAndPosition(int section, int position) {
            this.section = section;
            this.position = position;
        }

        public void showLock() {
            lockView.setVisibility(View.VISIBLE);
            unlockView.setVisibility(View.GONE);
        }
    }
}

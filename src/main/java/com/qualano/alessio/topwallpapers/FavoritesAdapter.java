/*
 * Shows the favourite wallpapers stored in the "Favorites" preferences as a reorderable grid of
 * thumbnails. The array of walls is read back from those preferences after a full update and after
 * every move, so the preferences stay the source of the order. Each row has a handle that toggles
 * whether the wall takes part in the cycle, saving the flag and recolouring the handle. Each row
 * also has an image that opens a full-screen viewer.
 */
package com.qualano.alessio.topwallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualano.alessio.topwallpapers.common.Utils;
import com.qualano.alessio.topwallpapers.model.Wall;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {
    /**
     * Handle colours: green for a wall in the cycle, near-white for one left out.
     */
    private static int green = Color.parseColor("#2a9d8f");
    private static int gray = Color.parseColor("#fcf7f9");

    private final Context mContext;
    private Wall[] walls;

    public FavoritesAdapter(Context mContext) {
        this.mContext = mContext;

        updateImages();
    }

    @Override
    public int getItemCount() {
        // A null array shows as an empty list.
        return walls == null ? 0 : walls.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Wall wall = walls[position];

        // Set on each bind because a recycled holder keeps the colour of the wall it showed last.
        if (wall.isCycleEnabled()) {
            viewHolder.getHandle().setBackgroundColor(green);
        } else {
            viewHolder.getHandle().setBackgroundColor(gray);
        }

        viewHolder.setWall(wall);

        String imageUrl = Utils.getThumbUrlFromId(wall.getImageId());

        Glide.with(mContext).load(imageUrl).into(viewHolder.imageView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_row_favorites_gallery_item, viewGroup, false);
        // Casts the context to Activity, so the adapter must be built with an Activity; every row
        // takes its height from containerHeight.
        view.getLayoutParams().height = Utils.containerHeight((Activity) mContext);

        return new ViewHolder(view, mContext);
    }

    /**
     * Swaps the two entries in preferences and reloads the array before notifying, so the bound
     * rows and the stored order agree; the move is always reported as handled.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        SharedPreferences preferences = mContext.getSharedPreferences("Favorites", Context.MODE_PRIVATE);
        Utils.swapFavoritesArray(preferences, fromPosition, toPosition);

        walls = Utils.getFavoritesWallsArray(mContext.getSharedPreferences("Favorites", Context.MODE_PRIVATE));
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    public void updateImages() {
        walls = Utils.getFavoritesWallsArray(mContext.getSharedPreferences("Favorites", Context.MODE_PRIVATE));
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context mContext;
        private final ImageView imageView;
        private final View handle;
        private Wall wall;

        public ViewHolder(View view, Context context) {
            super(view);

            this.mContext = context;
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.handle = view.findViewById(R.id.handle);

            getHandle().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the bound wall's flag both in memory and in preferences, then
                    // recolours the handle from the new value; a wall must have been bound before
                    // the handle is tapped.
                    boolean isCycleEnabled = !wall.isCycleEnabled();
                    wall.setCycleEnabled(isCycleEnabled);

                    Utils.setCycleEnabledImageFavorites(mContext, wall.getImageId(), isCycleEnabled);

                    if (wall.isCycleEnabled()) {
                        getHandle().setBackgroundColor(green);
                    } else {
                        getHandle().setBackgroundColor(gray);
                    }
                }
            });

            getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage();
                }

                private void openImage() {
                    Class clazz = DisplayImageActivity.class;
                    // Ids ending in "gif" or "mp4" open the animated viewer and all others open
                    // the still-image viewer; only the image id is passed on.
                    if (wall.getImageId().endsWith("gif") || wall.getImageId().endsWith("mp4")) {
                        clazz = DisplayGifActivity.class;
                    }

                    Intent intent = new Intent(mContext, clazz);
                    intent.putExtra("EXTRA_IMAGE_ID", wall.getImageId());

                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_bottom_in, R.anim.nothing);
                }
            });
        }

        public View getHandle() {
            return handle;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setWall(Wall wall) {
            this.wall = wall;
        }
    }
}

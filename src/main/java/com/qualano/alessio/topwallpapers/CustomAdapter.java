package com.qualano.alessio.topwallpapers;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualano.alessio.topwallpapers.common.Utils;
import com.qualano.alessio.topwallpapers.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one tile per category; clicking a tile opens its gallery, a video picker or the rate flow
 * depending on the category.
 */
public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {
    private final Context mContext;
    private List<Category> categories;

    public CustomAdapter(Context context, List<Category> categories) {
        this.mContext = context;
        // Copies the list so later changes to the caller's list do not reach the adapter without a
        // notify call.
        this.categories = new ArrayList<>(categories);
    }

    /**
     * Replaces the whole content, not appends, despite the name; an empty list clears the grid.
     */
    public void addAll(List<Category> categories) {
        this.categories.clear();
        this.categories.addAll(categories);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category category = categories.get(position);

        // GIF icons load the full URL, likely so the animation survives; other icons use the
        // lighter thumbnail URL.
        if (category.getIcon().endsWith(".gif")) {
            holder.setBackground(Utils.getUrlFromId(category.getIcon()));
        } else {
            holder.setBackground(Utils.getThumbUrlFromId(category.getIcon()));
        }

        // The index is the adapter position, so GalleryActivity relies on categories keeping the
        // same order it uses.
        holder.setCategoryIndex(position);
        holder.setCategory(category);
    }

    @Override
    public CustomAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_category, parent, false);

        return new ViewHolder(view, mContext);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Category category;
        private final AppCompatActivity mContext;
        private final ImageView imageView;
        private int categoryIndex;

        public ViewHolder(final View view, Context context) {
            super(view);

            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            // The cast throws ClassCastException unless the adapter was built with an
            // AppCompatActivity, which startActivityForResult below needs.
            this.mContext = (AppCompatActivity) context;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The category is set on bind, so a click before the first bind would hit a
                    // null category.
                    if (category.isVideoFromGallery()) {
                        selectVideoFromGallery();
                    } else if (category.isRateCategory()) {
                        Utils.rateApp(mContext);
                    } else {
                        openGallery();
                    }
                }

                private void openGallery() {
                    Intent intent = new Intent(mContext, GalleryActivity.class);

                    intent.putExtra("com.qualano.alessio.CAT_INDEX", categoryIndex);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
        }

        private void selectVideoFromGallery() {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");

            // The result comes back to the hosting activity with request code 422, which it must
            // match in onActivityResult.
            mContext.startActivityForResult(Intent.createChooser(intent, "Select Video"), 422);
        }

        public void setBackground(String url) {
            Glide.with(mContext).load(url).into(imageView);
        }

        public void setCategory(Category category) {
            this.category = category;
        }

        public void setCategoryIndex(int categoryIndex) {
            this.categoryIndex = categoryIndex;
        }
    }
}

/*
 * Shows a list of categories as image tiles in a RecyclerView and hands the tapped category to a
 * callback given by the owner. The owner fills the adapter through addAll, which replaces the
 * whole list and redraws every row. Binding picks an image URL for each tile from the category
 * icon and stores the category on the row holder, where the click listener reads it.
 */
package app.loops;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qualano.alessio.topwallpapers.R;

import kotlin.jvm.functions.Function1;
import wallpaper.WallpaperUtils;
import wallpaper2.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context mContext;
    private final Function1<Category, ?> onClick;
    /**
     * Owned by the adapter: addAll copies the elements into this list, so later changes to the
     * caller's list do not show up here until addAll is called again.
     */
    private List<Category> categories;

    public CategoryAdapter(Context context, Function1<Category, ?> onClick) {
        this.mContext = context;
        this.onClick = onClick;
        // Starts empty; addAll fills it once the catalogue arrives.
        this.categories = new ArrayList<>();
    }

    public void addAll(List<Category> categories) {
        this.categories.clear();
        this.categories.addAll(categories);

        // A full refresh, since the new list may differ from the old one in both length and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Category category = categories.get(position);

        // Icons ending in ".gif" go through the Imgur URL builder and every other icon becomes a
        // thumbnail URL; for example "a.gif" takes the first branch and "a.jpg" the second.
        if (category.getIcon().endsWith(".gif")) {
            holder.setBackground(WallpaperUtils.buildImgurUrl(category.getIcon()));
        } else {
            holder.setBackground(WallpaperUtils.INSTANCE.getThumbnailUrl(category.getIcon()));
        }

        holder.setCategoryIndex(position);
        // Set on every bind because holders are recycled, so a reused row must point at the
        // category it now shows rather than the one it showed before.
        holder.setCategory(category);
    }

    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_category, parent, false);

        return new ViewHolder(view, mContext, onClick);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Category category;
        private final Context mContext;
        private final ImageView imageView;
        private int categoryIndex;

        public ViewHolder(final View view, Context context, final Function1<Category, ?> onClick) {
            super(view);

            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.mContext = context;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The category is set on bind, so a click before the first bind would hit a
                    // null category.
                    // The owner routes it to the gallery, the video picker or the rate flow.
                    onClick.invoke(category);
                }
            });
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

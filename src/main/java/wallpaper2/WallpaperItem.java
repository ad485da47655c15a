/*
 * A single wallpaper entry holding an image id, an optional owning category, a selection flag and
 * a display position that Category.shuffle rewrites.
 */
package wallpaper2;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class WallpaperItem {

    private final Category owner;
    private final String imageId;
    private boolean selected;
    private int position;

    public WallpaperItem(String imageId, boolean selected, Category category, int position) {
        Intrinsics.checkNotNullParameter(imageId, "imageId");
        this.imageId = imageId;
        this.selected = selected;
        this.owner = category;
        this.position = position;
    }

    public final Category getOwner() {
        return this.owner;
    }

    public final String getImageId() {
        return this.imageId;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isAnimated() {
        Category category = this.owner;
        // With an owner, only the category's GIF type counts, so a gif-suffixed id in another
        // category is not animated. Without an owner, a gif suffix counts. An mp4 suffix always
        // counts, and both suffix checks ignore case, so "A.MP4" matches.
        return (category != null ? category.isGif() : StringsKt.endsWith(this.imageId, "gif", true)) || StringsKt.endsWith(this.imageId, "mp4", true);
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
}

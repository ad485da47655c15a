/*
 * Holds one wallpaper's image id, whether it takes part in cycling (on by default), and an
 * optional owning Category.
 */
package com.qualano.alessio.topwallpapers.model;

public class Wall {

    private boolean cycleEnabled = true;

    private String imageId;

    private Category category;

    public Wall(String imageId){
        this(imageId, true);
    }

    public Wall(String imageId, boolean cycleEnabled) {
        this.imageId = imageId;
        this.cycleEnabled = cycleEnabled;
    }

    public String getImageId() {
        return imageId;
    }

    public boolean isCycleEnabled() {
        return cycleEnabled;
    }

    /**
     * When a category is set, its type decides. Otherwise the id's ending decides: "abc.gif" and
     * "abc.mp4" count as GIF images, and "abc.jpg" does not.
     */
    public boolean isGifImage() {
        if(category == null)
            return getImageId().endsWith("gif") || getImageId().endsWith("mp4");
        else
            return category.isGifCategory();
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setCycleEnabled(boolean cycleEnabled) {
        this.cycleEnabled = cycleEnabled;
    }
}

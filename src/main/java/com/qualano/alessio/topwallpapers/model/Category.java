/*
 * Keeps the app-wide list of wallpaper categories in static state, filled by loadCategories. A
 * DownloadFileTask fetches the categories URL into its output file; loadCategoriesFromFile then
 * parses that JSON into Category objects whose walls point back to them, and the listener is told
 * the result. Static helpers also map grid positions when an ad takes every 16th cell of the first
 * 80. They keep a native-ad list whose timestamp expires after an hour. Each Category keeps a list
 * of indices into its walls, so display order can be shuffled without moving the array.
 */
package com.qualano.alessio.topwallpapers.model;

import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.qualano.alessio.topwallpapers.R;
import com.qualano.alessio.topwallpapers.common.Utils;
import com.qualano.alessio.topwallpapers.task.DownloadFileTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    /**
     * Callbacks from loadCategories: onCategoriesReady after a successful parse, and
     * onProgressUpdate forwarded from the download.
     */
    public interface CategoryListener {
        void onCategoriesReady();

        void onProgressUpdate(Integer progress);
    }

    public enum CategoryType {
        STD, RATE, GIF, UNKNOWN, VIDEO_FROM_GALLERY, FAVORITES
    }

    private static List<Category> categories = new ArrayList<>();

    /**
     * With 5 rows of 3 cells, one ad follows every 15 walls, forming a 16-cell block. At most 5
     * ads appear, so only the first 80 positions mix ads and walls.
     */
    private static final int contentRowsNum = 5;
    private static final int spanCount = 3;
    private static final int numAds = 5;

    // List of Native Ad Format objects.
    private static List<UnifiedNativeAd> mNativeAds = new ArrayList<>();
    /**
     * Set on each addNativeAd; -1 means no ad has been added yet.
     */
    private static long nativeAdsTimeStamp = -1;

    public static void addNativeAd(UnifiedNativeAd nativeAd) {
        mNativeAds.add(nativeAd);
        nativeAdsTimeStamp = System.currentTimeMillis();
    }

    /**
     * Empties the list but leaves nativeAdsTimeStamp as is, so needToLoadNativeAds can still
     * return false for up to an hour after the last add.
     */
    public static void clearNativeAds() {
        mNativeAds.clear();;
    }

    public static List<Category> getCategories() {
        return categories;
    }

    /**
     * Returns null for a negative index or one past the end, rather than throwing.
     */
    public static Category getCategory (int section) {
        if (categories == null || section < 0 || categories.size() < section + 1)
            return null;
        return categories.get(section);
    }

    /**
     * Subtracts the ad cells that come before the position. Position 20 has one ad before it (20 -
     * 21/16 = 19). From 80 on, all 5 ads lie behind, so 85 gives 80. An ad cell such as 15 yields
     * 14, the same index as the wall at 14.
     */
    public static int getPositionWithoutAds(int position){
        int maxPosWithoutAds = (contentRowsNum * spanCount + 1) * numAds;
        if (position >= maxPosWithoutAds)
            return position - numAds;
        else {
            return position - (position + 1) / (contentRowsNum * spanCount + 1);
        }
    }

    public static boolean isWallPosition(int position){
        // Within the first 80 cells, every 16th cell (positions 15, 31, ...) is an ad slot; 0 and
        // everything from 80 on are always walls.
        if (position == 0 || position >= (contentRowsNum * spanCount + 1) * numAds)
            return true;
        return (position + 1) % (contentRowsNum * spanCount + 1) != 0;
    }

    /**
     * The list is replaced by a new empty one before the download starts. Lists obtained earlier
     * from getCategories keep the old contents, and getCategory returns null until parsing adds
     * entries.
     */
    public static void loadCategories(final Context context, final AlertDialog.Builder errorDialog, final CategoryListener categoryListener) {
        String website_url = context.getString(R.string.categories_url);

        categories = new ArrayList<>();
        new DownloadFileTask(context, new DownloadFileTask.DownloadListener(){
            @Override
            public void onDownloadFinished(boolean result) {
                // Success is judged by whether the output file exists and parses, not by result,
                // so a file left from an earlier download counts as success.
                if( DownloadFileTask.getOutputFile(context).exists() && loadCategoriesFromFile(context)){
                    categoryListener.onCategoriesReady();
                }  else{
                    errorDialog.show();
                }
            }

            @Override
            public void onProgressUpdate(Integer progress) {
                categoryListener.onProgressUpdate(progress);
            }
        }).execute(website_url);
    }



    /**
     * Expects a JSON array of objects with title, icon, type and items. Each category's array
     * index becomes its section.
     */
    private static boolean loadCategoriesFromFile(Context context){
        String json = Utils.loadJSONFromFile(DownloadFileTask.getOutputFile(context));
        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String title = object.getString("title");
                String icon = object.getString("icon");
                String typeString = object.getString("type");
                // Maps "static" to STD, "live" to GIF, "rate" to RATE and "video_from_gallery" to
                // VIDEO_FROM_GALLERY. Any other string becomes UNKNOWN; FAVORITES is never
                // produced here.
                CategoryType type = typeString.equals("static") ? CategoryType.STD : (typeString.equals("live") ? CategoryType.GIF : (typeString.equals("rate") ? CategoryType.RATE : (typeString.equals("video_from_gallery") ? CategoryType.VIDEO_FROM_GALLERY : CategoryType.UNKNOWN) ));
                JSONArray imagesJson = object.getJSONArray("items");
                Wall[] images = new Wall [imagesJson.length()];
                // The category keeps this same array, so the walls filled in below are visible
                // through it. Each wall's back-reference makes its isGifImage follow the category
                // type.
                Category category = new Category(title, images, icon, type);
                category.setSection(i);
                categories.add(category);
                for (int j = 0; j < imagesJson.length(); j++){
                    Wall wall = new Wall(imagesJson.getString(j));
                    wall.setCategory(category);
                    images[j] = wall;
                }
            }
            return true;
        } catch (JSONException e) {
            // A parse error partway through keeps the categories already added, stops there and
            // reports failure.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when no ad has ever been added, or when more than an hour (3,600,000 ms) has passed
     * since the last addNativeAd.
     */
    public static boolean needToLoadNativeAds() {
        if (nativeAdsTimeStamp < 0)
            return true;
        double ellapsedInMilliSecs = System.currentTimeMillis() - nativeAdsTimeStamp;
        return ellapsedInMilliSecs > 60 * 60 * 1000;
    }

    private String name = "";
    private final String icon;
    private final Wall[] walls;

    private final List<Integer> mShuffledIds;
    private CategoryType type;
    private int section;

    /**
     * mShuffledIds starts as the identity order 0..n-1, so getWall(i) returns walls[i] until
     * shuffleImages is called.
     */
    public Category(String name, Wall[] walls, String iconId, CategoryType type){
        this.name = name;
        this.walls   = walls;
        this.icon    = iconId;
        this.type    = type;
        mShuffledIds = Utils.getListNIntegers(walls.length);
    }

    /**
     * Adds one ad per 15 walls, capped at 5: 40 walls give 42, and 100 walls give 105. The local
     * numAds hides the static field of the same name.
     */
    public int getGalleryPlusAdSize(){
        int numAds = Math.min(getGallerySize() / 15,5);
        return getGallerySize() + numAds;
    }

    public int getGallerySize() {
        return walls.length;
    }

    public String getIcon(){
        return icon;
    }

    public String getImageId(Integer index){
        return getWall(index).getImageId();
    }


    public String getName(){
        return name;
    }


    public UnifiedNativeAd getNativeAd(int pos) {
        return null;
    }



    public int getSection() {
        return section;
    }

    /**
     * The index is a display position, mapped through mShuffledIds, so the wall returned depends
     * on the last shuffleImages.
     */
    public Wall getWall(Integer index) {
        return walls[mShuffledIds.get(index)];
    }

    public boolean isGifCategory() {
        return type == CategoryType.GIF;
    }

    public boolean isRateCategory() {
        return type == CategoryType.RATE;
    }

    /**
     * Decided by the display name "YOUR VIDEOS", not by the VIDEO_FROM_GALLERY type.
     */
    public boolean isVideoFromGallery(){
        return  name.equals("YOUR VIDEOS");
    }

    public void setSection(int section) {
        this.section = section;
    }

    /**
     * Reorders only the index list; the walls array and each wall stay as they are.
     */
    public void shuffleImages() {
        Collections.shuffle(mShuffledIds);
    }
}

/*
 * Holds one wallpaper category and maps list positions where native ads are interleaved with
 * wallpapers. setWallpapers stores the items plus an index list, shuffle permutes that list and
 * renumbers each item, and getWall reads through it. setWallpapers must therefore run before
 * getWall, shuffle or getWallCount. Ads sit in one static list shared by every category. The
 * AdPacing companion adds, clears and ages them, and getAdAt picks one per slot, cycling when
 * slots outnumber ads.
 */
package wallpaper2;

import android.text.format.DateUtils;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Category {

    /**
     * The only AdPacing instance, since its constructor is private.
     */
    public static final AdPacing companion = new AdPacing();

    /**
     * Native ads shared by all categories.
     */
    private static final List allAds = new ArrayList();
    /**
     * A value of -1 means no ad has been added yet, and isAdExpired treats it as expired.
     */
    private static long lastAdLoadTime = -1;

    private List wallpapers;
    private final int position;
    private final String name;
    private final String icon;
    private final WallpaperType type;
    private final int numKeys;
    /**
     * Display order: list position i shows wallpapers[shuffledIds[i]].
     */
    private List shuffledIds;

    public Category(String name, String icon, WallpaperType wallpaperType, int numKeys, int position) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(wallpaperType, "type");
        this.name = name;
        this.icon = icon;
        this.type = wallpaperType;
        this.numKeys = numKeys;
        this.position = position;
    }

    public static final List getAllAds() {
        return allAds;
    }

    public static final long getLastAdLoadTime() {
        return lastAdLoadTime;
    }

    public static final void setLastAdLoadTime(long time) {
        lastAdLoadTime = time;
    }

    public final int getPosition() {
        return this.position;
    }

    // One ad slot per 45 wallpapers, at most 50 ad slots
    public final int getCountWithAds() {
        // For example, 100 wallpapers give 100 + 2 = 102 positions, and 3000 give 3000 + 50.
        return getWallCount() + Math.min(getWallCount() / 45, 50);
    }

    public final int getWallCount() {
        return this.wallpapers.size();
    }

    public final String getIcon() {
        return this.icon;
    }

    public final String getImageId(int i) {
        return getWall(i).getImageId();
    }

    public final int getNumKeys() {
        return this.numKeys;
    }

    public final String getName() {
        return this.name;
    }

    public final NativeAd getAdAt(int i) {
        // Ad slots are the positions where (i + 1) is a multiple of 46: i = 45 gives slot 0, and i
        // = 91 gives 92/46 - 1 = 1.
        int adIndex = ((i + 1) / 46) - 1;
        List ads = allAds;
        if (ads.isEmpty()) {
            return null;
        }
        // The modulo reuses ads: with 3 ads, slot 4 gets ads.get(1).
        return (NativeAd) ads.get(adIndex % ads.size());
    }

    public final WallpaperItem getWall(int i) {
        List ids = this.shuffledIds;
        if (ids == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mShuffledIds");
        }
        // The argument i is a display position, and the stored value is the real index into
        // wallpapers.
        int index = ((Number) ids.get(i)).intValue();
        if (this.wallpapers == null) {
            Intrinsics.throwUninitializedPropertyAccessException("walls");
        }
        return (WallpaperItem) this.wallpapers.get(index);
    }

    public final boolean isGif() {
        return this.type == WallpaperType.GIF;
    }

    public final boolean isRate() {
        return this.type == WallpaperType.RATE;
    }

    public final boolean isYourVideos() {
        // Matched by exact name, not by type.
        return Intrinsics.areEqual(this.name, "YOUR VIDEOS");
    }

    public final void setWallpapers(List list) {
        Intrinsics.checkNotNullParameter(list, "walls");
        this.wallpapers = list;
        // The indices start in order 0..size-1, so getWall(i) returns wallpapers[i] until shuffle
        // runs; setting a new list resets that order.
        this.shuffledIds = CollectionsKt.toMutableList(CollectionsKt.getIndices(list));
    }

    public final void shuffle() {
        List ids = this.shuffledIds;
        if (ids == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mShuffledIds");
        }
        Collections.shuffle(ids);
        // Afterwards each item's position equals its new display index.
        for (int i = 0; i < ids.size(); i++) {
            getWall(i).setPosition(i);
        }
    }

    public enum WallpaperType {
        STD,
        RATE,
        GIF,
        UNKNOWN,
        VIDEO_FROM_GALLERY,
        FAVORITES
    }

    /**
     * Ad spacing management.
     */
    public static final class AdPacing {
        private AdPacing() {
        }

        public final void clearAds() {
            Category.getAllAds().clear();
        }

        public final boolean isWallPosition(int i) {
            // Position 45 gives 46 % 46 == 0, an ad slot. The 50th slot is 2299, so every position
            // from 2300 on is a wallpaper.
            return (i == 0 || i >= 2300) || (i + 1) % 46 != 0;
        }

        // Maps a list position to a wallpaper index, skipping the ad slots
        public final int toWallIndex(int i) {
            // From 2300 on, all 50 ad slots lie before i.
            if (i >= 2300) {
                return i - 50;
            }
            // This subtracts the ad slots at or before i. For example, i = 50 gives 51/46 = 1, so
            // the wall index is 49. The result is meaningful only for wall positions.
            return i - ((i + 1) / 46);
        }

        public final void addAd(NativeAd nativeAd) {
            Intrinsics.checkNotNullParameter(nativeAd, "nativeAd");
            Category.getAllAds().add(nativeAd);
            // Each added ad restarts the one-hour expiry window.
            Category.setLastAdLoadTime(System.currentTimeMillis());
        }

        public final boolean isAdExpired() {
            if (Category.getLastAdLoadTime() < 0) {
                return true;
            }
            // An ad load older than one hour counts as expired.
            return System.currentTimeMillis() - Category.getLastAdLoadTime() > DateUtils.HOUR_IN_MILLIS;
        }
    }
}

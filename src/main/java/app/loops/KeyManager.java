/*
 * Keeps a count of keys and a per-wallpaper lock flag in a private preference file, so both
 * survive restarts. Callers add or spend keys, check whether enough are held for a category, and
 * unlock animated wallpapers one at a time. A single optional listener hears each new count after
 * addKeys or removeKeys writes it.
 */
package app.loops;

import android.content.Context;
import android.content.SharedPreferences;

import wallpaper.WallpaperPrefs;
import wallpaper2.Category;
import wallpaper2.WallpaperItem;

public class KeyManager {
    private static final String KEYS = "KEYS";
    private static final String NUM_KEYS = "NUM_KEYS";

    private Context context;
    /**
     * Returned by getNumKeys while no count has been stored yet, so a fresh install starts with
     * two keys.
     */
    private int defaultNumKeys = 2;


    public interface OnNumKeysChanged {
        void onNumKeysChanged(int numKeys);
    }

    private OnNumKeysChanged onNumKeysChanged;


    public KeyManager(Context context) {
        this.context = context;
    }

    private void setKeys(int numKeys) {
        SharedPreferences preferences = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(NUM_KEYS, numKeys);
        // commit writes synchronously, so a getNumKeys call right after this sees the new count.
        editor.commit();
    }

    public void addKeys(int keys) {
        int numKeys = getNumKeys();
        setKeys(numKeys + keys);

        if (onNumKeysChanged != null) {
            onNumKeysChanged.onNumKeysChanged(numKeys + keys);
        }
    }

    public int getNumKeys() {
        SharedPreferences preferences = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);

        return preferences.getInt(NUM_KEYS, defaultNumKeys);
    }

    /**
     * Only checks the count and spends nothing; "HD + LIVE" needs 2 keys, "PREMIUM" needs 10 and
     * any other name needs 1.
     */
    public boolean hasEnoughKeys(Category currentCategory) {
        if (currentCategory.getName().equals("HD + LIVE")) {
            return getNumKeys() >= 2;
        }

        if (currentCategory.getName().equals("PREMIUM")) {
            return getNumKeys() >= 10;
        }

        return getNumKeys() >= 1;
    }

    public boolean isLocked(WallpaperItem wall) {
        if (!WallpaperPrefs.isUnlockAll(context) && wall.isAnimated()) {
            SharedPreferences preferences = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);
            // With no stored flag an animated wallpaper counts as locked, and unlock stores false
            // under its image id. Still images, and every wallpaper while unlock-all is on, are
            // never locked.
            return preferences.getBoolean(wall.getImageId(), true);
        }

        return false;
    }

    public boolean removeKeys(int keys) {
        int numKeys = getNumKeys();
        // Refuses the whole amount rather than spending part of it: with 3 keys, removing 5
        // returns false and leaves 3.
        if (keys > numKeys) {
            return false;
        }

        setKeys(numKeys - keys);
        if (onNumKeysChanged != null) {
            onNumKeysChanged.onNumKeysChanged(numKeys - keys);
        }

        return true;
    }

    public void setOnNumKeysChanged(OnNumKeysChanged onNumKeysChanged) {
        this.onNumKeysChanged = onNumKeysChanged;
    }

    public void unlock(WallpaperItem wall) {
        SharedPreferences preferences = context.getSharedPreferences(KEYS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(wall.getImageId(), false);
        editor.commit();
    }
}

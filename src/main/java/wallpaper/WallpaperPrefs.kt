package wallpaper

import android.content.Context

/**
 * Whether the "unlock all" purchase unlocked every live wallpaper, kept beside the key balance.
 */
object WallpaperPrefs {
    /**
     * The same preferences file as the key balance, so clearing that file also resets this flag.
     */
    private const val KEYS = "KEYS"
    private const val UNLOCK_ALL = "UNLOCK_ALL"

    @JvmStatic
    fun setUnlockAll(context: Context, unlocked: Boolean) {
        context.getSharedPreferences(KEYS, Context.MODE_PRIVATE).edit().putBoolean(UNLOCK_ALL, unlocked).apply()
    }

    /**
     * Reads false until setUnlockAll has been called.
     */
    @JvmStatic
    fun isUnlockAll(context: Context): Boolean =
        context.getSharedPreferences(KEYS, Context.MODE_PRIVATE).getBoolean(UNLOCK_ALL, false)
}

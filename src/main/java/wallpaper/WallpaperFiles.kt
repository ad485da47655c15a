package wallpaper

import android.content.Context
import java.io.File

/**
 * The live wallpaper's video files: the preview file that downloads and picked videos are written
 * to, and the main file that the wallpaper plays once it has been set.
 */
object WallpaperFiles {

    /**
     * JvmOverloads gives Java callers a one-argument form, and that form returns the preview file.
     */
    @JvmStatic
    @JvmOverloads
    fun getWallpaperFile(context: Context, preview: Boolean = true): File =
        File(context.filesDir, if (preview) "wallpaper_preview.mp4" else "wallpaper.mp4")
}

/*
 * Stores downloaded favorite wallpapers on disk and picks which one to show. The preview flag
 * chooses between two directories, and copyLoops only fills the preview one. copyLoops clears it,
 * downloads all items concurrently, then stores the file name list, resets the rotation counter
 * and records the change time. pickLoop reads those stored names and advances the counter once the
 * loop interval has passed, persisting the new index and time through WallpaperUtils.
 */
package app.loops

import android.content.Context
import app.favorites.downloadToStream
import wallpaper2.WallpaperItem
import wallpaper.WallpaperUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger

object LoopCache {

    /**
     * Only clears the preview directory, the one copyLoops downloads into.
     */
    private fun deleteFiles(context: Context) {
        val loopsDir = getLoopsDir(context, true)
        loopsDir.list().orEmpty().forEach {
            File(loopsDir, it).delete()
        }
    }

    @JvmStatic
    fun pickLoop(context: Context, preview: Boolean): File? {
        val loopsDir = getLoopsDir(context, preview)
        val files = loopsDir.list()

        if (files.isNullOrEmpty()) {
            return null
        }

        val lastChange = WallpaperUtils.getLastChangeTime(context, preview)
        val currTime = System.currentTimeMillis()
        // Example: with lastIndex 2, a 60000 interval, 150000 elapsed and 4 names, two intervals
        // passed and the new index is (2+2)%4 = 0. The current time is then saved, so the leftover
        // 30000 is dropped.
        val differenceTime = currTime - lastChange
        val loopInterval = WallpaperUtils.getLoopInterval(context, preview)
        val fileNames = WallpaperUtils.getFavoriteFilenames(context, preview)

        if (fileNames.isEmpty()) {
            return null
        }

        val lastIndex = WallpaperUtils.getAutoChangeCounter(context, preview)
        return if (differenceTime > loopInterval) {
            // advance by every interval that passed since the last change
            val newIndex = (lastIndex + (differenceTime / loopInterval).toInt()) % fileNames.size
            WallpaperUtils.setAutoChangeCounter(context, newIndex, preview)
            WallpaperUtils.saveLastChangeTime(context, currTime, preview)
            File(loopsDir, fileNames[newIndex])
        } else {
            // Until a full interval has passed, the same file as last time is returned.
            File(loopsDir, fileNames[lastIndex])
        }
    }

    @JvmStatic
    fun getLoopsDir(context: Context, preview: Boolean): File {
        val dirName = if (preview) "loops_preview" else "loops"
        val dir = File(context.getFilesDir(), dirName)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Animated items use the part before the first dot plus ".mp4". The same function names both
     * the downloaded file and the stored list, so the two match.
     */
    private fun buildFileName(item: WallpaperItem): String =
        item.imageId.split(".")[0] + if (item.isAnimated) ".mp4" else item.imageId.split(".")[1]

    suspend fun copyLoops(
        context: Context,
        items: List<WallpaperItem>,
        progress: (Int) -> Unit,
    ) {
        // Old files are removed on the IO dispatcher before any download starts.
        withContext(Dispatchers.IO) { deleteFiles(context) }

        val progressUpdates = AtomicInteger(0)
        // coroutineScope returns only after every launched download finishes; if one fails, the
        // others are cancelled and the exception propagates, so the settings below are not saved.
        coroutineScope {
            val loopsDir = getLoopsDir(context, true)
            items.forEach { item ->
                val fileName = buildFileName(item)
                // Animated items are fetched from the video URL, others from the image URL.
                val url = if (item.isAnimated) {
                    WallpaperUtils.buildImgurVideoUrl(item.imageId)
                } else {
                    WallpaperUtils.buildImgurUrl(item.imageId)
                }
                launch {
                    val file = File(loopsDir, fileName)
                    downloadToStream(url, FileOutputStream(file))
                    // The count grows by one per finished item, in completion order, not in list
                    // order; the caller gets it zero-based.
                    progress(progressUpdates.getAndIncrement())
                }
            }
        }

        // Names are saved in the order of items, which is the order pickLoop indexes into.
        WallpaperUtils.saveFavoriteFilenames(context, items.map { buildFileName(it) }, true)
        // Resetting the counter to 0 and the time to now makes pickLoop show the first item until
        // one interval has passed.
        WallpaperUtils.setAutoChangeCounter(context, 0, true)
        WallpaperUtils.saveLastChangeTime(context, System.currentTimeMillis(), true)
    }
}

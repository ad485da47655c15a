/*
 * Keeps the favorites list, read from the "Favorites" shared preferences, and the currently
 * selected favorite in LiveData for the UI. Each add, move or remove goes through WallpaperUtils
 * and then rereads the whole list from preferences, so the LiveData always mirrors the stored
 * order. Longer tasks run in viewModelScope and are joined, and success is reported as the job not
 * being cancelled. Callers must set a selected favorite first, or the selected-favorite actions
 * return false or do nothing.
 */
package app.favorites

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.loops.LoopCache
import wallpaper2.WallpaperItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import wallpaper.WallpaperUtils

class FavoritesViewModel(application: Application) : AndroidViewModel(application) {
    val favorites: LiveData<List<WallpaperItem>>
    /**
     * Filled by reading preferences when the ViewModel is constructed, so observers get the stored
     * list at once without a separate load call.
     */
    private val favoritesData = MutableLiveData<List<WallpaperItem>>(loadFavorites())

    private val selectedFavoriteData = MutableLiveData<WallpaperItem?>()
    val selectedFavorite: LiveData<WallpaperItem?> = selectedFavoriteData

    init {
        favorites = favoritesData
    }

    private fun loadFavorites(): MutableList<WallpaperItem> {
        val preferences = getApplication<Application>().getSharedPreferences(
            "Favorites",
            Context.MODE_PRIVATE
        )
        // A null result from parseFavorites becomes an empty list, so observers never receive
        // null.
        return WallpaperUtils.parseFavorites(preferences)?.toMutableList() ?: mutableListOf()
    }

    fun addFavorite(activity: FragmentActivity, currentFavorite: WallpaperItem) {
        WallpaperUtils.addFavorite(activity, currentFavorite.imageId)
        // Rereading from preferences rather than appending locally keeps the LiveData in the order
        // WallpaperUtils stored. Setting value must happen on the main thread.
        favoritesData.value = loadFavorites()
    }

    suspend fun exportFavorites(
        favorites: List<WallpaperItem>,
        callback: (Int) -> Unit,
    ): Boolean {
        val context = getApplication<Application>().baseContext
        // Any exception from copyLoops is turned into cancel(), so after join() isCancelled is
        // true. The call returns true only when the copy finished without throwing.
        val job = viewModelScope.launch {
            try {
                LoopCache.copyLoops(context, favorites, callback)
            } catch (e: Exception) {
                cancel()
            }
        }
        job.join()
        return !job.isCancelled
    }

    fun moveFavorite(from: Int, to: Int) {
        val preferences = getApplication<Application>().getSharedPreferences(
            "Favorites",
            Context.MODE_PRIVATE
        )
        WallpaperUtils.swapFavorites(preferences, from, to)
        favoritesData.value = loadFavorites()
    }

    fun removeFavorite(activity: FragmentActivity, currentFavorite: WallpaperItem) {
        WallpaperUtils.removeFavorite(activity, currentFavorite.imageId)
        favoritesData.value = loadFavorites()
    }

    suspend fun exportSelectedFavorite(): Boolean {
        val favorite = selectedFavorite.value ?: return false

        val context = getApplication<Application>().baseContext
        val job = viewModelScope.launch {
            try {
                val favoriteFile = saveImage(context, favorite)
                // scanMedia is called only below Android Q, and only when saveImage returned a
                // file that exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    favoriteFile != null && favoriteFile.exists()
                ) {
                    scanMedia(context, favoriteFile)
                }
            } catch (e: Exception) {
                cancel()
            }
        }
        job.join()
        return !job.isCancelled
    }

    fun setSelectedFavorite(favorite: WallpaperItem) {
        selectedFavoriteData.value = favorite
    }

    fun setSelectedFavoriteAsWallpaper() {
        val favorite = selectedFavorite.value ?: return

        val context = getApplication<Application>().baseContext
        viewModelScope.launch(printFailure) {
            setWallpaper(context, favorite)
        }
    }

    suspend fun setSelectedFavoriteAsLiveWallpaper(
        fragment: Fragment,
        speed: Float,
        onProgress: (Int) -> Unit,
    ): Boolean {
        val favorite = selectedFavorite.value ?: return false

        val context = getApplication<Application>().baseContext
        val job = viewModelScope.launch {
            try {
                // Progress is reported through onProgress while the image is cached. A failure
                // cancels the job, and the function returns false before the live wallpaper is
                // set.
                cacheImage(context, favorite, onProgress)
            } catch (e: Exception) {
                cancel()
            }
        }
        job.join()
        if (job.isCancelled) return false

        // Reached only after caching succeeded, so the live wallpaper is set only from a completed
        // cache.
        WallpaperUtils.setLiveWallpaper(
            fragment,
            favorite.imageId,
            speed
        )

        return true
    }

    fun activatePreviewLoop() {
        val context = getApplication<Application>().baseContext

        // Promotes the preview loop settings to the active ones on the IO dispatcher. Filenames
        // and interval are copied, the change counter is reset to 0, and the last change time is
        // set to now.
        viewModelScope.launch(Dispatchers.IO) {
            val favoriteFilenames =
                WallpaperUtils.getFavoriteFilenames(context, preview = true)
            WallpaperUtils.saveFavoriteFilenames(context, favoriteFilenames, preview = false)

            WallpaperUtils.setAutoChangeCounter(context, 0, preview = false)

            val loopInterval = WallpaperUtils.getLoopInterval(context, preview = true)
            WallpaperUtils.saveLoopInterval(context, loopInterval, preview = false)

            val lastChangeTime = System.currentTimeMillis()
            WallpaperUtils.saveLastChangeTime(context, lastChangeTime, preview = false)

            val newLoopsDir = LoopCache.getLoopsDir(context, preview = false)
            // The active loops directory is deleted first, so the preview directory can be renamed
            // into its place rather than merged with old files.
            newLoopsDir.deleteRecursively()

            val oldLoopsDir = LoopCache.getLoopsDir(context, preview = true)
            oldLoopsDir.renameTo(newLoopsDir)
        }
    }

    fun shareSelectedFavorite() {
        val favorite = selectedFavorite.value ?: return

        val context = getApplication<Application>().baseContext
        viewModelScope.launch(printFailure) {
            shareImage(favorite, context)
        }
    }
}

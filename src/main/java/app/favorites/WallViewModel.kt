package app.favorites

import android.app.Application
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import java.net.URL
import com.qualano.alessio.topwallpapers.R
import wallpaper2.Category
import wallpaper2.WallpaperItem
import wallpaper.WallpaperUtils

class WallViewModel(application: Application) : AndroidViewModel(application) {
    private val categories = MutableLiveData<ArrayList<Category>>()
    private val _wall = MutableLiveData<WallpaperItem>()
    val wall: LiveData<WallpaperItem> = _wall
    private var selectedCategory: Category? = null
    fun selectWall(wall: WallpaperItem) {
        _wall.value = wall
    }

    fun getCategories(): MutableLiveData<ArrayList<Category>> {
        return categories
    }

    fun getCategoryAt(position: Int): Category? {
        // Returns null only while no list has been posted yet; a position outside the posted list
        // throws instead of returning null.
        return categories.value?.get(position)
    }

    fun getSelectedCategory(): Category? {
        return selectedCategory
    }

    fun setSelectedCategory(category: Category?) {
        selectedCategory = category
    }

    suspend fun fetchCategories(): Boolean {
        // The config string resource is used directly as the URL of the JSON category feed.
        val config = getApplication<Application>().getString(R.string.config)
        val fetch = viewModelScope.launch {
            try {
                val stringResult = withContext(Dispatchers.IO) {
                    // The blocking network read runs on the IO dispatcher, so the launched job
                    // itself can stay on viewModelScope's main dispatcher.
                    URL(config).readText()
                }
                parseCategories(stringResult)
            } catch (e: Exception) {
                // A failed job reports false through isCancelled
                cancel()
            }
        }
        // Joining suspends the caller until parsing finishes or fails. Because parseCategories
        // uses postValue, getCategories().value may still hold the old list right after this
        // returns true.
        fetch.join()
        // The job ends cancelled either from the catch above, a JSON error included, or because
        // viewModelScope was cancelled while waiting, so both cases report false.
        return !fetch.isCancelled
    }

    /**
     * Expects a JSON array of objects with title, icon, type and items, and keys optional. A
     * missing required field throws JSONException.
     */
    private fun parseCategories(response: String) {
        val tempCategories = arrayListOf<Category>()
        try {
            val jsonArray = JSONArray(response)
            val size = jsonArray.length()
            for (i in 0 until size) {
                val jsonObject = jsonArray.getJSONObject(i)
                val title = jsonObject.getString("title")
                val icon = jsonObject.getString("icon")
                val typeString = jsonObject.getString("type")
                // Unrecognised type strings map to UNKNOWN rather than failing the whole parse.
                val type = when (typeString) {
                    "static" -> Category.WallpaperType.STD
                    "live" -> Category.WallpaperType.GIF
                    "rate" -> Category.WallpaperType.RATE
                    "video_from_gallery" -> Category.WallpaperType.VIDEO_FROM_GALLERY
                    else -> Category.WallpaperType.UNKNOWN
                }
                // Without a keys field the category gets 1, so
                // {"title":…,"type":"static","items":[]} yields keys = 1.
                val keys = if (jsonObject.has("keys")) jsonObject.getInt("keys") else 1
                val items = jsonObject.getJSONArray("items")
                val parsedItems = arrayListOf<WallpaperItem>()
                // The category is built before its items so that each WallpaperItem can reference
                // it. Its index i is its position in the JSON array, just as j is each item's
                // position in items.
                val category = Category(title, icon, type, keys, i)
                tempCategories.add(category)
                val itemLength = items.length()
                for (j in 0 until itemLength) {
                    val url = items.getString(j)
                    val item = WallpaperItem(url, true, category, j)
                    parsedItems.add(item)
                }
                category.setWallpapers(parsedItems)
            }
            // The list is published only after every entry has parsed, so one bad entry leaves the
            // previously posted categories in place.
            categories.postValue(tempCategories)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Rethrowing lets fetchCategories' catch cancel its job, which makes the fetch report
            // false.
            throw e
        }
    }

    suspend fun saveSelectedWall(): Boolean {
        val context = getApplication<Application>().baseContext
        // With nothing selected this returns false at once, without launching a job.
        val wall = wall.value ?: return false
        val job = viewModelScope.launch {
            try {
                val file = saveImage(context, wall)
                // The media scan is done only below Android 10 (Q), and only when saveImage
                // returned a file that exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && file != null && file.exists()) scanMedia(
                    context, file
                )
            } catch (e: Exception) {
                cancel()
            }
        }
        job.join()
        return !job.isCancelled

    }

    suspend fun applyWallpaperToFragment(
        fragment: Fragment,
        speed: Float,
        updateProgress: (progress: Int) -> Unit
    ): Boolean {
        val context = getApplication<Application>()
        val baseContext = context.baseContext
        // Returns false without starting any work when no wallpaper has been selected.
        val item = wall.value ?: return false
        // The path is read from the selected item before launching, so the same value is passed to
        // setLiveWallpaper after caching.
        val path = item.imageId
        val job = viewModelScope.launch {
            try {
                // setLiveWallpaper runs only if cacheImage completes without throwing.
                cacheImage(baseContext, item, updateProgress)
                WallpaperUtils.setLiveWallpaper(
                    fragment,
                    path,
                    speed
                )
            } catch (e: Exception) {
                cancel()
            }
        }
        job.join()
        return !job.isCancelled
    }

    /**
     * Returns immediately without a result, and does nothing if no wallpaper is selected.
     */
    fun shareWall() {
        val context = getApplication<Application>().baseContext
        val wall = wall.value ?: return
        // Fire-and-forget: failures are not reported to the caller, only printed.
        viewModelScope.launch(printFailure) {
            shareImage(wall, context)
        }
    }

    fun setWallpaper() {
        val context = getApplication<Application>().baseContext
        val wall = wall.value ?: return
        viewModelScope.launch(printFailure) {
            // This two-argument call resolves to a separate setWallpaper(context, wall) function,
            // not to this no-argument member.
            setWallpaper(context, wall)
        }
    }
}

package wallpaper

import android.app.Activity
import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.qualano.alessio.topwallpapers.MainActivity
import com.qualano.alessio.topwallpapers.service.GIFWallpaperService

import wallpaper2.WallpaperItem

import org.json.JSONArray
import org.json.JSONException

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Static helper functions for the wallpaper utilities
 */
object WallpaperUtils {

    /**
     * Get item's height in pixel
     *
     * @param activity current activity
     * @return int Height in pixel
     */
    fun getItemHeight(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // Item height is the screen height divided by 3.2; e.g. 1920 px gives 600 px.
        return (metrics.heightPixels / 3.2).toInt()
    }

    /**
     * Set a shared preference key/value boolean
     * @param context Activity context
     * @param key target setting key
     */
    fun setFlag(context: Context, key: String?) {
        val prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)

        val editor = prefs.edit()
        editor.putBoolean(key, true)
        // commit writes synchronously, unlike the apply calls used for the interval and counter
        // keys.
        editor.commit()
    }

    /**
     * Get a shared preference key boolean
     * @param context Activity context
     * @param key shared preference key
     */
    fun getFlag(context: Context, key: String?): Boolean {
        val prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean(key, false)
    }

    /**
     * Add an image to the favorites
     *
     * @param activity current activity
     * @param value    id of the image
     */
    fun addFavorite(activity: Activity, value: String?) {
        val prefs = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        var result: JSONArray? = null
        val str = prefs.getString("Favorites_key", null)
        // An empty or missing string starts a new list; a corrupt string leaves result null and
        // the !! below throws.
        if (str != null && str != "") {
            try {
                result = JSONArray(str)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            result = JSONArray()
        }
        // Duplicates are not checked, so adding the same id twice stores it twice.
        result!!.put(value)
        var editor = prefs.edit()
        editor.putString("Favorites_key", result.toString())
        editor.commit()
    }

    /**
     * Save the time interval used in the auto loop change
     * @param context Application context
     * @param value auto change time interval
     * @param preview true selects the preview key
     */
    fun saveLoopInterval(context: Context, value: Long, preview: Boolean) {
        val key = if (preview) "INTERVAL_LOOP_KEY_PREVIEW" else "INTERVAL_LOOP_KEY"
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * Get the time interval used by auto change
     * @param context Application context
     * @param preview true selects the preview key
     * @return Interval time value
     */
    fun getLoopInterval(context: Context, preview: Boolean): Long {
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        val key = if (preview) "INTERVAL_LOOP_KEY_PREVIEW" else "INTERVAL_LOOP_KEY"
        // Defaults to one hour when no interval has been saved.
        return prefs.getLong(key, AlarmManager.INTERVAL_HOUR)
    }

    /**
     * Save last wallpaper change time
     * @param context Applicaton context
     * @param value Date time in millis
     * @param preview true selects the preview key
     */
    fun saveLastChangeTime(context: Context, value: Long, preview: Boolean) {
        val key = if (preview) "LAST_TIME_WALLPAPER_CHANGED_PREVIEW_KEY" else "LAST_TIME_WALLPAPER_CHANGED_KEY"
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * Store the animated image and its speed, then open the live wallpaper screen
     * @param parentFragment Parent fragment
     * @param imageFilename id of the animated image
     * @param speed playback speed
     */
    fun setLiveWallpaper(parentFragment: Fragment, imageFilename: String?, speed: Float) {
        val context = parentFragment.context
        context?.let {
            val prefs = context.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", Context.MODE_PRIVATE)
            // The service reads the chosen image id and speed from these prefs, so they are stored
            // before the picker opens.
            prefs.edit()
                .putString("GIF_ID", imageFilename)
                .putFloat("GIF_SPEED", speed)
                .apply()
            try {
                // Tries to open the system preview for this specific live wallpaper first.
                val previewIntent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(parentFragment.requireContext(), GIFWallpaperService::class.java))
                    .putExtra("SET_LOCKSCREEN_WALLPAPER", true)
                // Request code SET_LIVE_WALLPAPER_REQUEST identifies this result in the fragment's
                // onActivityResult.
                parentFragment.startActivityForResult(previewIntent, MainActivity.SET_LIVE_WALLPAPER_REQUEST)
            } catch (er: ActivityNotFoundException) {
                // Normal chooser
                try {
                    // Falls back to the generic live wallpaper chooser where the direct preview
                    // intent has no handler; if that also fails nothing happens.
                    parentFragment.startActivityForResult(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), MainActivity.SET_LIVE_WALLPAPER_REQUEST)
                } catch (ex: ActivityNotFoundException) {
                    // Failed to open wallpaper screen
                }
            }
        }
    }

    /**
     * Retrieve the last change in milliseconds
     * @param context Application context
     * @param preview true selects the preview key
     * @return Last change time in milliseconds
     */
    fun getLastChangeTime(context: Context, preview: Boolean): Long {
        val key = if (preview) "LAST_TIME_WALLPAPER_CHANGED_PREVIEW_KEY" else "LAST_TIME_WALLPAPER_CHANGED_KEY"
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        // Zero when no change has been recorded yet.
        return prefs.getLong(key, 0)
    }

    /**
     * Save an array of favorite image filenames
     * @param context Application context
     * @param filenames list of string
     * @param preview true selects the preview list, kept under the key without PREVIEW
     */
    fun saveFavoriteFilenames(context: Context, filenames: List<String>, preview: Boolean) {
        val array = JSONArray(filenames)
        // The preview list is kept under the key without PREVIEW, the opposite of the interval,
        // time and counter helpers.
        val key = if (preview) "FAVORITES_FILENAME_LIST_KEY" else "FAVORITES_FILENAME_LIST_PREVIEW_KEY"
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        prefs.edit().putString(key, array.toString()).apply()
    }

    /**
     * Retrieve the filenames stored in the user preferences
     * @param preview true selects the preview list, kept under the key without PREVIEW
     * @return List of filenames
     */
    fun getFavoriteFilenames(context: Context, preview: Boolean): List<String> {
        val key = if (preview) "FAVORITES_FILENAME_LIST_KEY" else "FAVORITES_FILENAME_LIST_PREVIEW_KEY"
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        // A missing key reads as an empty array. Note the key choice is reversed relative to the
        // other helpers: preview = true selects the key without PREVIEW.
        val json = prefs.getString(key, "[]")
        val result = ArrayList<String>()

        JSONArray(json).let { jsonArr ->
            (0..(jsonArr.length() - 1)).mapTo(result) { jsonArr.getString(it) }
        }

        return result
    }

    /**
     * Mark an image as favorite
     *
     * @param context  Application context
     * @param imageId  filename of the image
     * @param favorite set true to set as favorite
     */
    fun setFavoriteFlag(context: Context, imageId: String, favorite: Boolean) {
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        var result: JSONArray? = null
        val str = prefs.getString("Favorites_key", null)
        // With no stored list nothing is written, so a flag can only be set on a name already
        // added.
        if (str != null && str != "") {
            try {
                result = JSONArray(str)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // Each entry is "name" or "name|t"/"name|f"; only the entries named imageId are
                // rewritten. If parsing failed above, result is null and the !! throws
                // NullPointerException, which the JSONException catch does not handle.
                result = replaceImageInArray(result!!, imageId, imageId + if (favorite) "|t" else "|f")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val editor = prefs.edit()
            editor.putString("Favorites_key", result!!.toString())
            editor.commit()
        }
    }

    /**
     * Remove an image from the favorites
     *
     * @param activity current activity
     * @param value    id of the image
     */
    fun removeFavorite(activity: Activity, value: String) {
        val prefs = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        var result: JSONArray? = null
        val str = prefs.getString("Favorites_key", null)
        if (str != null && str != "") {
            try {
                result = JSONArray(str)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // Drops every entry named value, with or without its flag.
                result = filterOutImage(result!!, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val editor = prefs.edit()
            editor.putString("Favorites_key", result!!.toString())
            editor.commit()
        }
    }

    /**
     * Check whether an image is in the favorites
     *
     * @param activity current activity
     * @param value    id of the image
     * @return true if a stored favorite contains the id
     */
    fun isFavorite(activity: Activity, value: String?): Boolean {
        val prefs = activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        var result: JSONArray? = null
        val str = prefs.getString("Favorites_key", null)
        if (str != null && str != "") {
            try {
                result = JSONArray(str)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            (0..(result!!.length() - 1)).forEach {
                try {
                    val favItem = result.get(it) as String
                    // The name before the flag is compared: "a.jpg" matches "a.jpg|f" too, so an
                    // entry with favorite flag false still counts here.
                    if (favItem.substringBefore('|') == value!!) {
                        return true
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        return false
    }

    /**
     * Swap the favorite list with the given indexes
     * @param pref Shared preferences
     * @param from First index
     * @param to Second index
     */
    fun swapFavorites(pref: SharedPreferences, from: Int, to: Int) {
        var a: JSONArray? = null
        val jsonStr = pref.getString("Favorites_key", null)
        if (jsonStr != null && jsonStr != "") {

            // Deserialized from storage
            try {
                a = JSONArray(jsonStr)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            try {
                // from and to must be valid indexes; an out-of-range index makes get throw
                // JSONException, which is caught and the unchanged list is written back.
                val first = a!!.get(from) as String
                a.put(from, a.get(to))
                a.put(to, first)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Serialize to storage
            val editor = pref.edit()
            editor.putString("Favorites_key", a!!.toString())
            editor.commit()
        }
    }

    /**
     * Retrieve the favorites without any filter
     * @param context Application context
     * @return List of wallpaper items
     */
    fun getFavorites(context: Context): List<WallpaperItem> {
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        val favorites = ArrayList<WallpaperItem>()
        val list = parseFavorites(prefs)
        list?.let {
            for (item in list) {
                if (item.isSelected) {
                    favorites.add(item)
                }
            }
        }
        return favorites
    }

    /**
     * Retrieve the favorites filtered by parameter
     * @param context Application Context
     * @param live true for live wallpapers, false for static wallpapers
     * @return List of wallpapers filtered
     */
    fun getFavoritesByType(context: Context, live: Boolean): List<WallpaperItem> {
        val favorites = getFavorites(context)
        val filtered = ArrayList<WallpaperItem>()
        // Each favorite falls into exactly one of the two result sets, depending on live.
        favorites.forEach {
            if (live) {
                if (it.isAnimated) {
                    filtered.add(it)
                }
            } else {
                if (!it.isAnimated) {
                    filtered.add(it)
                }
            }
        }
        return filtered
    }

    /**
     * Decode a base64 string using a simple key using XOR bitwise operation
     * @param value Encoded string
     * @param key decryption key
     * @return String decoded value
     */
    fun decodeBase64Xor(value: String?, key: String): String {
        // Flag 0 is Base64.DEFAULT; a null or malformed value throws from decode.
        val data = Base64.decode(value, 0)
        val keyBytes = key.toByteArray()
        val decoded = ByteArray(data.size)
        for (i in data.indices) {
            // Cycles over all key bytes except the last: with a 4-byte key, data byte 5 uses
            // keyBytes[5 % 3] = keyBytes[2]. A 1-byte key makes the divisor zero and throws
            // ArithmeticException.
            decoded[i] = (data[i].toInt() xor keyBytes[i % (keyBytes.size - 1)].toInt()).toByte()
        }
        // Bytes are turned into text with the platform default charset.
        return String(decoded)
    }

    /**
     * Copy the source file URI to the destination file
     * @param context Application context
     * @param src source file URI
     * @param dest Destination file
     */
    @Throws(FileNotFoundException::class)
    fun copyUriToFile(context: Context, src: Uri, dest: File?) {
        // From API 29 the file path from the DATA column is not used; the content is streamed
        // through the resolver instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.openInputStream(src)?.use { input ->
                dest?.let {
                    FileOutputStream(dest).use { str -> input.copyTo(str) }
                }
            }
        } else {
            // Only file and content schemes resolve to a path; otherwise nothing is copied.
            context.contentResolver.resolveFilePath(src)?.let {
                val srcFile = File(it)
                dest?.let {
                    // File.copyTo throws if dest already exists, since overwrite defaults to
                    // false.
                    srcFile.copyTo(dest)
                }
            }
        }
    }

    /**
     * Resolve the path of the URI
     */
    private fun ContentResolver.resolveFilePath(contentUri: Uri): String? {
        val scheme = contentUri.scheme
        if (ContentResolver.SCHEME_FILE.equals(scheme, ignoreCase = true)) {
            return contentUri.path
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme, ignoreCase = true)) {
            return this.getDataColumnPath(contentUri)
        }
        return null
    }

    /**
     * Retrieve the DATA column value
     */
    private fun ContentResolver.getDataColumnPath(uri: Uri): String? {
        val filepathColumn = arrayOf(MediaStore.MediaColumns.DATA)

        this.query(uri, filepathColumn, null, null, null)?.use {
            // Throws IllegalArgumentException if the provider does not expose the DATA column.
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            // The cursor is closed on every path, with or without a row.
            if (it.moveToFirst()) {
                return it.getString(columnIndex)
            }
        }
        return null
    }

    /**
     * Open the app on the google play store.
     *
     * @param mContext context used to start the activity
     */
    @JvmStatic
    fun openMarketPage(mContext: Context) {
        val marketIntent = Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.example.wallpapers"))
        // Needed when the context is not an Activity, such as an application context.
        marketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mContext.startActivity(marketIntent)
    }

    /**
     * Open the info page of the app.
     *
     * @param context application context.
     */
    @JvmStatic
    fun openInfoPage(context: Context) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://about.example/"))
        context.startActivity(browserIntent)
    }

    /**
     * Open the contact page that is linked to the contact button in navigation drawers
     * @param context application context
     */
    @JvmStatic
    fun openContactPage(context: Context) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/"))
        context.startActivity(browserIntent)
    }

    /**
     * Open the home page
     * @param context application context
     */
    @JvmStatic
    fun openHomePage(context: Context) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/"))
        context.startActivity(browserIntent)
    }

    /**
     * Build the full url to the image given its name
     * @param id file name of the image
     * @return url to image
     */
    @JvmStatic
    fun buildImgurUrl(id: String): String {
        return "https://i.imgur.com/" + id
    }

    /**
     * Build the url to the video
     *
     * @param imageId file name of the image
     * @return String video url
     */
    @JvmStatic
    fun buildImgurVideoUrl(imageId: String): String {
        // https://i.imgur.com/xxxxxxxx.mp4
        return buildImgurUrl(imageId)
                .replace(".jpg", ".mp4")
                .replace(".png", ".mp4")
                .replace(".jpeg", ".mp4")
                .replace(".gif", ".mp4")
    }

    /**
     * Build the thumbnail url of the wallpaper given its name
     *
     * @param imageId file name of the image
     * @return the url to the thumbnail image
     */
    fun getThumbnailUrl(imageId: String): String {
        // https://i.imgur.com/xxxxxxxl.xxx
        return "https://i.imgur.com/" + imageId.replace(".", "l.")
    }

    /**
     * Removes a string from a given JSON array list
     * @param a source list
     * @param exclude text whose matching entries are dropped
     */
    @Throws(JSONException::class)
    private fun filterOutImage(a: JSONArray, exclude: String): JSONArray {
        val filtered = JSONArray()

        (0 .. (a.length() - 1)).forEach {
            val i = a.getString(it)
            if (i.substringBefore('|') != exclude) {
                filtered.put(i)
            }
        }

        return filtered
    }

    /**
     * Replace a string from a given JSON array list with another string
     * @param a source list
     * @param name name whose entries are replaced
     * @param replacement string to add
     */
    @Throws(JSONException::class)
    private fun replaceImageInArray(a: JSONArray, name: String, replacement: String): JSONArray {
        val result = JSONArray()
        (0 .. (a.length() - 1)).forEach {
            val i = a.getString(it)
            // Only the entries whose name, before its flag, is name are replaced.
            if (i.substringBefore('|') != name) {
                result.put(i)
            } else {
                result.put(replacement)
            }
        }
        return result
    }

    /**
     * Retrieve the current counter for the wallpaper auto change
     * @param context Application context
     * @param preview true selects the preview key
     * @return counter value
     */
    fun getAutoChangeCounter(context: Context, preview: Boolean): Int {
        val key = if (preview) "FAVORITES_AUTOCHANGE_COUNTER_PREVIEW_KEY" else "FAVORITES_AUTOCHANGE_COUNTER_KEY"
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        return prefs.getInt(key, 0)
    }

    /**
     * Update the current counter for the wallpaper auto change
     * @param context Application context
     * @param counter Counter value to set
     * @param preview true selects the preview key
     */
    fun setAutoChangeCounter(context: Context, counter: Int, preview: Boolean) {
        val prefs = context.getSharedPreferences("Favorites", Context.MODE_PRIVATE)
        val key = if (preview) "FAVORITES_AUTOCHANGE_COUNTER_PREVIEW_KEY" else "FAVORITES_AUTOCHANGE_COUNTER_KEY"
        prefs.edit().putInt(key, counter).apply()
    }

    /**
     * Retrieve the favorites stored on user preferences
     * @param pref Shared preferences
     * @return list of wallpapers
     */
    fun parseFavorites(pref: SharedPreferences): List<WallpaperItem>? {
        var a: JSONArray? = null
        // Returns null when the key is absent or empty.
        val jsonStr = pref.getString("Favorites_key", null)
        if (jsonStr != null && jsonStr != "") {
            // Deserialized from storage
            try {
                a = JSONArray(jsonStr)
            } catch (e: JSONException) {
                e.printStackTrace()
                // Corrupt JSON returns null, the same as no stored list; getFavorites treats both
                // as empty.
                return null
            }

            val result = ArrayList<WallpaperItem>()
            (0 ..(a!!.length() - 1)).forEach {
                try {
                    val entry = a!!.getString(it)
                    // Splits "name|f" into ["name", "f"]; only an explicit "f" clears the favorite
                    // flag, so a bare name or "|t" stays favorite.
                    val elements = entry.split("\\|".toRegex()).toTypedArray()
                    // The last argument is the index in the stored array, matching the indexes
                    // used by swapFavorites.
                    val item = WallpaperItem(elements[0], true, null, it)
                    if (elements.size > 1 && elements[1] == "f") {
                        item.setSelected(false)
                    }
                    result.add(item)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            return result
        }
        return null
    }

    /**
     * Populate an ad view with the given native ad
     * @param nativeAd ad whose assets are shown
     * @param adView view that receives the assets
     */
    fun populateNativeAd(nativeAd: NativeAd, adView: NativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // Set the icon, image or media view.
        val icon: NativeAd.Image? = nativeAd.icon

        if (icon == null) {
            // INVISIBLE keeps the icon's layout space, while price and store use GONE to collapse.
            adView.iconView?.visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.price == null) {
            adView.priceView?.visibility = View.GONE
        } else {
            adView.priceView?.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView?.visibility = View.GONE
        } else {
            adView.storeView?.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView?.visibility = View.INVISIBLE
        } else {
            nativeAd.starRating?.let{
                (adView.starRatingView as RatingBar).rating = it.toFloat()
            }
            adView.starRatingView?.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView?.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView?.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

    enum class WallpaperType {
        LIVE, STATIC, MIXED
    }

    /**
     * Get the current wallpaper type that is based on what is stored on the favorite list
     * @param context Application context
     * @return Wallpaper type
     */
    fun getWallpaperType(context: Context): WallpaperType {
        var hasLive = false
        var hasStatic = false
        getFavorites(context).forEach {
            if (it.isAnimated) {
                hasLive = true
            } else {
                hasStatic = true
            }
            // Stops at the first mix of live and static items without scanning the rest.
            if (hasLive && hasStatic)
                return WallpaperType.MIXED
        }

        // An empty favorites list reports STATIC.
        if (hasLive) {
            return WallpaperType.LIVE
        } else  {
            return WallpaperType.STATIC
        }
    }
}

package com.qualano.alessio.topwallpapers

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.favorites.WallViewModel
import billing.BillingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wallpaper.WallpaperUtils
import wallpaper2.Category
import java.io.File
import java.nio.file.Files

/**
 * Runs the main looper until [done] holds: the app's downloads run on real IO threads and hand
 * their results back to the main thread.
 */
fun waitFor(done: () -> Boolean) {
    // Counted in sleeps (about ten seconds): Robolectric's clock stands still while the looper idles.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    // After 1000 rounds the test fails instead of hanging.
    fail("timed out waiting")
}

/**
 * Points the network stand-in at a fresh folder holding [catalogue] as the app's categories.json
 * (none when null) and returns that folder; [resetWww] points it back.
 */
fun serveCatalogue(catalogue: String?): File {
    // A new folder on each call, so files from an earlier test are never served.
    val www = Files.createTempDirectory("www").toFile()
    val file = File(www, "catalogue.example/categories.json")
    file.parentFile.mkdirs()
    // With null the file is left absent, so the catalogue download fails.
    catalogue?.let { file.writeText(it) }
    System.setProperty("stubs.www", www.path)
    return www
}

/**
 * Read when this file's class loads, before serveCatalogue changes the property, so resetWww
 * restores the starting folder.
 */
private val defaultWww: String = System.getProperty("stubs.www", "stubs/www")

fun resetWww() {
    System.setProperty("stubs.www", defaultWww)
}

/** A catalogue category as the app's JSON has it. */
fun category(title: String, type: String, items: List<String>, keys: Int? = null) =
    """{"title": "$title", "icon": "i.png", "type": "$type", ${keys?.let { "\"keys\": $it, " } ?: ""}""" +
        """"items": [${items.joinToString { "\"$it\"" }}]}"""

/**
 * The billing repository, the lifecycle library's view model factory, FileProvider's paths and
 * Glide are one per process and keep the application (and data folder) they were made with; each
 * test has an application of its own. The gallery's native ads are one per process too: each start
 * loads its own.
 */
fun resetSingletons() {
    Category.companion.clearAds()
    Category.setLastAdLoadTime(-1)
    Glide.tearDown()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    BillingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Starts the app and waits until Home lists the catalogue. */
fun startApp(): MainActivity {
    resetSingletons()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A non-null categories list means the catalogue has been loaded and parsed.
    waitFor { activity.wallViewModel().getCategories().value != null }
    return activity
}

fun MainActivity.wallViewModel(): WallViewModel = ViewModelProvider(this)[WallViewModel::class.java]

fun MainActivity.navController(): NavController =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

/** The cell at [position], bound the way the list would bind it. */
fun RecyclerView.bound(position: Int): View {
    // A fresh holder is made instead of using laid-out children, so any position works, even
    // before layout.
    val holder = adapter!!.createViewHolder(this, adapter!!.getItemViewType(position))
    adapter!!.bindViewHolder(holder, position)
    return holder.itemView
}

fun RecyclerView.tap(position: Int) {
    bound(position).performClick()
    waitFor { true }
}

/** The bytes that the network stand-in serves for an image host file. */
fun served(name: String) = File(System.getProperty("stubs.www"), "i.imgur.com/$name").readBytes()

/** Starts the app with exactly [favorites] stored and opens the Favorites screen. */
fun openFavorites(vararg favorites: String): MainActivity {
    val activity = startApp()
    // commit, not apply, so the clear has finished before the favorites are added.
    activity.getSharedPreferences("Favorites", Context.MODE_PRIVATE).edit().clear().commit()
    favorites.forEach { WallpaperUtils.addFavorite(activity, it) }
    shadowOf(activity).clickMenuItem(R.id.favoritesFragment)
    waitFor { true }
    return activity
}

/** Opens [favorite] from Favorites, on the screen of its kind ([destination]). */
fun openFavorite(favorite: String, destination: Int): MainActivity {
    val activity = openFavorites(favorite)
    // The click is taken by the thumbnail, not by the cell itself.
    activity.findViewById<RecyclerView>(R.id.recycler_view).bound(0).findViewById<View>(R.id.thumbnail).performClick()
    waitFor { true }
    assertEquals(destination, activity.navController().currentDestination!!.id)
    return activity
}

/** Counts the full-screen ads (app-open or interstitial) that the stand-in shows from this call on. */
fun fullScreenAdsFromNow(): () -> Int {
    val before = ShadowDialog.getShownDialogs().size
    // Shown dialogs only accumulate, so the difference counts this test's shows; any dialog
    // counts, not only ads.
    return { ShadowDialog.getShownDialogs().size - before }
}

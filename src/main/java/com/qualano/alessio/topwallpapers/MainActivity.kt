/*
 * Hosts the navigation graph and runs the app-wide ad and catalogue work. onCreate gathers consent
 * and only then calls loadAds. loadAds shows the app-open ad, keeps one interstitial loaded and
 * refills the native ads held by Category when they have expired. A coroutine meanwhile fetches
 * the categories and shows an error toast if they are missing. onActivityResult chains two
 * requests: a picked video is copied into the preview file and the live wallpaper chooser opens,
 * and only a confirmed chooser copies the preview over the main file.
 */
package com.qualano.alessio.topwallpapers

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import app.favorites.WallViewModel
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.qualano.alessio.topwallpapers.service.GIFWallpaperService
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import wallpaper.WallpaperFiles
import wallpaper.WallpaperUtils
import wallpaper2.Category
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hosts the navigation graph under a toolbar, gathers consent, shows the ads that consent allows
 * and fetches the catalogue that Home lists.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The counter lives in the companion, so one count serves every instance and survives the
     * activity being recreated.
     */
    companion object {
        /**
         * Back navigations since the last interstitial, shared by the pagers.
         */
        @JvmField
        val counter = AtomicInteger(0)

        private const val INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000001"
        private const val NATIVE_ID = "ca-app-pub-0000000000000000/0000000002"
        /**
         * These two request codes tell onActivityResult apart the picked video and the chooser's
         * answer that follows it.
         */
        const val PICK_VIDEO_REQUEST = 422
        const val SET_LIVE_WALLPAPER_REQUEST = 553
    }

    private val wallViewModel: WallViewModel by viewModels()
    private lateinit var navController: NavController
    /**
     * Holds at most one loaded ad. It is null before the first load completes, after a failed
     * load, and from the moment the ad is shown.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

        // loadAds runs only from the consent callback, so no ad is requested before consent
        // gathering has finished.
        ConsentManager.companion.obtain(this).gatherConsent(this) { loadAds() }

        lifecycleScope.launch {
            // Either failure shows the toast: a false result, or a list that is still null after
            // the yield.
            val fetched = wallViewModel.fetchCategories()
            // The parsed list is posted to the main thread: let it arrive before checking for it.
            yield()
            if (!fetched || wallViewModel.getCategories().value == null) {
                Toast.makeText(this@MainActivity, R.string.error_loading_msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadAds() {
        // The app-open manager checks consent itself before it loads an ad.
        (application as MyApplication).getAppOpenManager().showAdIfAvailable(this, {}, {})
        // This early return skips both the interstitial and the native ads when consent does not
        // allow ads.
        if (!ConsentManager.companion.obtain(this).canRequestAds()) {
            return
        }
        loadInterstitialAd()
        // Native ads are replaced only once the stored ones have expired. The old ones are cleared
        // first, and each ad the loader delivers is added to Category's companion list.
        if (Category.companion.isAdExpired()) {
            Category.companion.clearAds()
            AdLoader.Builder(this, NATIVE_ID)
                .forNativeAd { Category.companion.addAd(it) }
                .build()
                .loadAd(AdRequest.Builder().build())
        }
    }

    private fun loadInterstitialAd() {
        // Only onAdLoaded is handled. After a failed load interstitialAd stays null, and
        // showInterstitialAd returns at once.
        InterstitialAd.load(this, INTERSTITIAL_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }
        })
    }

    /**
     * Shows the loaded interstitial once, if there is one; the next one is loaded once it is closed.
     */
    fun showInterstitialAd() {
        val ad = interstitialAd ?: return
        // Cleared before showing, so a second call made while this ad is on screen finds nothing
        // to show.
        interstitialAd = null
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            // The dismissal callback starts the next load, so a new ad is requested only after the
            // previous one has been shown and closed.
            override fun onAdDismissedFullScreenContent() = loadInterstitialAd()
        })
        ad.show(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu items carry the ids of their destinations.
        return when (item.itemId) {
            // The three menu ids double as destination ids, so navigate takes item.itemId
            // unchanged.
            R.id.favoritesFragment, R.id.keysFragment, R.id.infoFragment -> {
                navController.navigate(item.itemId)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick arrives with null data or a null URI, and the let block then copies
        // nothing and opens no chooser.
        when (requestCode) {
            // A video picked from Home becomes the live wallpaper's preview file.
            PICK_VIDEO_REQUEST -> data?.data?.let { uri ->
                WallpaperUtils.copyUriToFile(this, uri, WallpaperFiles.getWallpaperFile(this))
                val chooser = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName(this, GIFWallpaperService::class.java))
                startActivityForResult(chooser, SET_LIVE_WALLPAPER_REQUEST)
            }
            // The preview file overwrites the main file only on RESULT_OK, so cancelling the
            // chooser leaves the current wallpaper file as it was.
            SET_LIVE_WALLPAPER_REQUEST -> if (resultCode == RESULT_OK)
                WallpaperFiles.getWallpaperFile(this).copyTo(WallpaperFiles.getWallpaperFile(this, false), true)
        }
    }
}

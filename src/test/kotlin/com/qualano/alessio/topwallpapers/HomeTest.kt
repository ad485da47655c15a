/*
 * Drives the Home screen's category list under Robolectric. Each test starts MainActivity, taps
 * one row of recycler_view and checks where the tap leads: to the gallery destination, to a market
 * intent, or through a video pick to the live-wallpaper chooser. The catalogue is served again
 * before each test and reset after it, so the row indices below follow the order of the four
 * categories built in setUp.
 */
package com.qualano.alessio.topwallpapers

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.qualano.alessio.topwallpapers.service.GIFWallpaperService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wallpaper.WallpaperFiles
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() {
        // Row order is what the tests rely on: index 1 is HD + LIVE, 2 is RATE US and 3 is YOUR
        // VIDEOS.
        serveCatalogue(
            "[" + listOf(
                category("NATURE", "static", listOf("a.png", "b.png")),
                category("HD + LIVE", "live", listOf("c.png"), keys = 2),
                category("RATE US", "rate", emptyList()),
                category("YOUR VIDEOS", "video_from_gallery", emptyList()),
            ).joinToString() + "]"
        )
    }

    @After
    fun tearDown() = resetWww()

    private fun MainActivity.home() = findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun aCategoryOpensItsGallery() {
        val activity = startApp()
        activity.home().tap(1)
        val destination = activity.navController().currentBackStackEntry!!
        assertEquals(R.id.galleryFragment, destination.destination.id)
        // The gallery receives the tapped row as categoryIndex, and the shared view model marks
        // that same category as selected.
        assertEquals(1, destination.arguments!!.getInt("categoryIndex"))
        assertEquals("HD + LIVE", activity.wallViewModel().getSelectedCategory()!!.name)
    }

    @Test
    fun theRateCategoryOpensTheMarketPage() {
        val activity = startApp()
        activity.home().tap(2)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market", intent.data!!.scheme)
        // Rating starts an activity but leaves navigation alone, so Home is still the current
        // destination.
        assertEquals(R.id.homeFragment, activity.navController().currentDestination!!.id)
    }

    @Test
    fun aPickedVideoBecomesTheLiveWallpaper() {
        val activity = startApp()
        activity.home().tap(3)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(422, picker.requestCode)
        assertEquals(Intent.ACTION_PICK, (picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)

        // Three known bytes make the copy easy to check: they must be in the preview wallpaper
        // file before the chooser is started.
        val video = File.createTempFile("picked", ".mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        assertArrayEquals(byteArrayOf(1, 2, 3), WallpaperFiles.getWallpaperFile(activity).readBytes())
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(553, chooser.requestCode)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.action)
        assertEquals(
            ComponentName(activity, GIFWallpaperService::class.java),
            chooser.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        // Only after the chooser returns RESULT_OK does the same content appear in the file
        // fetched with false as the second argument.
        assertArrayEquals(byteArrayOf(1, 2, 3), WallpaperFiles.getWallpaperFile(activity, false).readBytes())
    }
}

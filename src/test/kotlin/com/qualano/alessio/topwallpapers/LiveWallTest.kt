/*
 * Exercises the live-wall pager, the animated-favourite screen and GIFWallpaperService under
 * Robolectric. ShadowSpeedMediaPlayer records playback speed, and ShadowEngine chooses preview
 * mode. Tests open a wall through Home and its gallery, then fire surfaceCreated on its
 * SurfaceView. After that they read the static players UrlPlayer and UriPlayer by reflection to
 * check source and speed. setUp resets the shared media info, both players and the toasts, so
 * nothing from an earlier test carries over.
 */
package com.qualano.alessio.topwallpapers

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.loops.UriPlayer
import app.loops.UrlPlayer
import com.qualano.alessio.topwallpapers.service.GIFWallpaperService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import wallpaper.WallpaperFiles
import wallpaper.WallpaperUtils
import com.qualano.alessio.topwallpapers.fragments.LiveWallPagerFragment
import java.io.IOException

/** The live-wall screens, unlocking with keys, and the live wallpaper service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSpeedMediaPlayer::class, ShadowEngine::class])
class LiveWallTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Gives every data source a default MediaInfo, so the shadow player has media info for
        // whatever URL or file the app opens.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The players are static. One left over from an earlier test would otherwise be what
        // playerOf finds.
        UrlPlayer.stop()
        UriPlayer.stop()
        ShadowToast.reset()
    }

    @After
    fun tearDown() = resetWww()

    private fun video(imageId: String) = WallpaperUtils.buildImgurVideoUrl(imageId)

    /**
     * Storing false under a wall's imageId in KEYS marks it unlocked. commit writes it at once,
     * before the app reads it.
     */
    private fun unlock(vararg imageIds: String) =
        app.getSharedPreferences("KEYS", Context.MODE_PRIVATE).edit().apply { imageIds.forEach { putBoolean(it, false) } }.commit()

    /** Opens the live pager on wall [position] of category [index] of the served catalogue. */
    private fun openPager(index: Int, position: Int = 0): MainActivity {
        val activity = startApp()
        activity.findViewById<RecyclerView>(R.id.recycler_view).tap(index)
        activity.findViewById<RecyclerView>(R.id.wall_category_recycler).tap(position)
        // Fails early if the two taps did not reach the pager.
        assertEquals(R.id.liveWallPagerFragment, activity.navController().currentDestination!!.id)
        return activity
    }

    /** The system has made the surface of every view with [id] in the activity. */
    private fun MainActivity.surfacesReady(id: Int) {
        // Robolectric does not create surfaces by itself. Every view with the id is found by
        // walking the whole tree under decorView, pages kept off screen included, and each
        // registered callback gets surfaceCreated.
        waitFor { findViewById<View>(id) != null }
        fun views(v: View): List<View> = if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } + v else listOf(v)
        views(window.decorView).filter { it.id == id }.forEach { view ->
            val holder = shadowOf(view as SurfaceView).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        }
        waitFor { true }
    }

    @Test
    fun theSelectedPagePlaysItsVideoAtTheChosenSpeedAndSetsItAsLiveWallpaper() {
        // Both walls are unlocked, so the page at position 1 plays without spending keys.
        unlock("live1.gif", "live2.gif")
        val activity = openPager(2, 1)
        val wall = activity.wallViewModel().wall.value!!
        activity.surfacesReady(R.id.surface_view)
        val player = playerOf(UrlPlayer::class.java)!!
        assertEquals(DataSource.toDataSource(video(wall.imageId)), player.source())

        // Fast, fast, slow ends at 1.1, so each tap moves the speed by 0.1 from 1.0: 1.0 to 1.1 to
        // 1.2 to 1.1.
        activity.findViewById<View>(R.id.fastButton).performClick()
        activity.findViewById<View>(R.id.fastButton).performClick()
        activity.findViewById<View>(R.id.slowButton).performClick()
        assertEquals(1.1f, player.speed(), 0.001f)

        val favorite = activity.findViewById<ImageView>(R.id.favoritesButton)
        favorite.performClick()
        assertTrue(WallpaperUtils.isFavorite(activity, wall.imageId))
        assertEquals(R.drawable.ic_favorite_red, shadowOf(favorite.drawable).createdFromResId)

        // shown counts full-screen ads from here on. Exactly one must follow setting the
        // wallpaper.
        val shown = fullScreenAdsFromNow()
        activity.findViewById<View>(R.id.set_wall_as).performClick()
        var chooser: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // The chooser is started only after other work finishes, so the test polls until a started
        // activity appears and keeps it.
        waitFor { shadowOf(activity).nextStartedActivityForResult?.also { chooser = it } != null }
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser!!.intent.action)
        assertEquals(ComponentName(activity, GIFWallpaperService::class.java),
            chooser!!.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        // The wall's .gif id maps to a served .mp4. The preview file must hold those bytes, and
        // the id and the 1.1 speed are saved for the service.
        assertArrayEquals(served(wall.imageId.replace(".gif", ".mp4")), WallpaperFiles.getWallpaperFile(activity).readBytes())
        val prefs = activity.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", Context.MODE_PRIVATE)
        assertEquals(wall.imageId, prefs.getString("GIF_ID", null))
        assertEquals(1.1f, prefs.getFloat("GIF_SPEED", 0f), 0.001f)

        shadowOf(activity).receiveResult(chooser!!.intent, Activity.RESULT_OK, null)
        // On RESULT_OK the preview file's bytes are copied into the main file.
        assertArrayEquals(WallpaperFiles.getWallpaperFile(activity).readBytes(), WallpaperFiles.getWallpaperFile(activity, false).readBytes())
        assertEquals(1, shown())
    }

    @Test
    fun aLockedWallIsRedeemedWithEnoughKeys() {
        val activity = openPager(2)
        val wall = activity.wallViewModel().wall.value!!
        // A locked wall hides the buttons bar, shows the watch-video button and displays the count
        // of 2 keys.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.bottom_buttons_bar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.watch_video_button).visibility)
        assertEquals("2", activity.findViewById<TextView>(R.id.num_keys).text.toString())

        activity.findViewById<View>(R.id.watch_video_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_yes_btn).performClick()
        val keys = activity.getSharedPreferences("KEYS", Context.MODE_PRIVATE)
        // Confirming spends both keys: NUM_KEYS drops from 2 to 0, and the wall's imageId is
        // stored as false, the same mark unlock writes.
        assertEquals(0, keys.getInt("NUM_KEYS", -1))
        assertEquals(false, keys.getBoolean(wall.imageId, true))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_buttons_bar).visibility)
    }

    @Test
    fun tooFewKeysOpenTheKeysScreen() {
        // The wall here is not unlocked and two keys are not enough, so the button goes to Keys
        // instead of unlocking.
        val activity = openPager(3)
        activity.findViewById<View>(R.id.watch_video_button).performClick()
        assertEquals(R.id.keysFragment, activity.navController().currentDestination!!.id)
    }

    @Test
    fun pagesLiveInThePagerScreenAndGoWithIt() {
        unlock("live1.gif", "live2.gif")
        val activity = openPager(2)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { true }
        activity.findViewById<RecyclerView>(R.id.wall_category_recycler).tap(1)
        assertEquals(R.id.liveWallPagerFragment, activity.navController().currentDestination!!.id)
        // After going back and opening another wall, no page fragment sits in the activity's own
        // fragment manager. Pages therefore do not outlive the pager screen there.
        assertTrue(activity.supportFragmentManager.fragments.none { it is LiveWallPagerFragment.LiveWallpaperPageFragment })
    }

    @Test
    fun aVideoThatCannotBeOpenedOrDownloadedShowsTheError() {
        serveCatalogue("[" + category("HD + LIVE", "live", listOf("gone.gif")) + "]")
        unlock("gone.gif")
        // The only wall's video source throws IOException. No player is kept, speed taps must not
        // fail, and set-as ends in the wrong-URL toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video("gone.gif")), IOException())
        val activity = openPager(0)
        activity.surfacesReady(R.id.surface_view)
        assertNull(playerOf(UrlPlayer::class.java))
        activity.findViewById<View>(R.id.fastButton).performClick()
        activity.findViewById<View>(R.id.set_wall_as).performClick()
        waitFor { ShadowToast.showedToast(activity.getString(R.string.err_wrong_img_url)) }
    }

    @Test
    fun anAnimatedFavoritePlaysAndIsSetAsLiveWallpaper() {
        // The favourite screen uses its own ids (surfaceView, speedDownButton, setAsButton), not
        // the pager's.
        val activity = openFavorite("live2.gif", R.id.liveWallFragment)
        activity.surfacesReady(R.id.surfaceView)
        val player = playerOf(UrlPlayer::class.java)!!
        assertEquals(DataSource.toDataSource(video("live2.gif")), player.source())
        activity.findViewById<View>(R.id.speedDownButton).performClick()
        // One tap down from 1.0 gives 0.9.
        assertEquals(0.9f, player.speed(), 0.001f)

        val star = activity.findViewById<ImageView>(R.id.favoritesButton)
        // A favourite starts with the filled star. Tapping it swaps in the bordered star.
        assertEquals(R.drawable.ic_star_24dp, shadowOf(star.drawable).createdFromResId)
        star.performClick()
        assertEquals(R.drawable.ic_star_border_24dp, shadowOf(star.drawable).createdFromResId)

        activity.findViewById<View>(R.id.setAsButton).performClick()
        var chooser: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor { shadowOf(activity).nextStartedActivityForResult?.also { chooser = it } != null }
        assertArrayEquals(served("live2.mp4"), WallpaperFiles.getWallpaperFile(activity).readBytes())
        shadowOf(activity).receiveResult(chooser!!.intent, Activity.RESULT_OK, null)
        assertArrayEquals(served("live2.mp4"), WallpaperFiles.getWallpaperFile(activity, false).readBytes())
        assertTrue(ShadowToast.showedToast("The Live Wallpaper has been set!"))
    }

    @Test
    fun anAnimatedFavoriteWithoutVideoShowsTheDownloadError() {
        val activity = openFavorite("gone.gif", R.id.liveWallFragment)
        activity.findViewById<View>(R.id.setAsButton).performClick()
        // gone.gif has no video to fetch here, so set-as shows fileDownloadError.
        waitFor { ShadowToast.showedToast(activity.getString(R.string.fileDownloadError)) }
    }

    @Test
    fun theServicePlaysThePreviewOrMainFileAtTheSavedSpeed() {
        val preview = WallpaperFiles.getWallpaperFile(app).apply { writeText("preview") }
        val main = WallpaperFiles.getWallpaperFile(app, false).apply { writeText("main") }
        app.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", Context.MODE_PRIVATE).edit().putFloat("GIF_SPEED", 1.5f).commit()
        // For each mode, the service plays the preview file when ShadowEngine.preview is true and
        // the main file otherwise, at the saved 1.5. Hiding the engine clears the static
        // UriPlayer, so playerOf returns null.
        for ((isPreview, file) in listOf(true to preview, false to main)) {
            ShadowEngine.preview = isPreview
            val engine = Robolectric.setupService(GIFWallpaperService::class.java).onCreateEngine()
            engine.onSurfaceCreated(ShadowSurfaceView.FakeSurfaceHolder())
            engine.onVisibilityChanged(true)
            val player = playerOf(UriPlayer::class.java)!!
            assertEquals(DataSource.toDataSource(app, Uri.fromFile(file)), player.source())
            assertEquals(1.5f, player.speed(), 0.001f)
            engine.onVisibilityChanged(false)
            assertNull(playerOf(UriPlayer::class.java))
        }
    }
}

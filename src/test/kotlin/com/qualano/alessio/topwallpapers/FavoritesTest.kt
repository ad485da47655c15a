/*
 * Robolectric tests of the favorites grid, the loops started from it and the two loop wallpaper
 * services, with shadows for the media player and the wallpaper engine. The grid is checked
 * through the JSON string in the "Favorites" preferences, where a tapped row gains a |f or |t
 * suffix. A loop is started through startLoop's dialog; the export fills the preview loops
 * directory and opens the chooser found by chooser(). A RESULT_OK answer moves the loop into the
 * main directory. The services are then driven by setting ShadowEngine's preview flag and surface
 * holder before onVisibilityChanged(true).
 */
package com.qualano.alessio.topwallpapers

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.loops.LoopCache
import app.loops.UriPlayer
import com.qualano.alessio.topwallpapers.service.LoopLiveWallpaperService
import com.qualano.alessio.topwallpapers.service.LoopWallpaperService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import wallpaper.WallpaperUtils
import java.io.File

/** The favorites grid, the wallpaper loops it starts, and the loop wallpaper services. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSpeedMediaPlayer::class, ShadowEngine::class])
class FavoritesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every data source gets a default MediaInfo, so players can take any file in these tests
        // without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Cleared toasts mean showedToast only sees toasts from the current test.
        ShadowToast.reset()
    }

    private fun stored() = app.getSharedPreferences("Favorites", Context.MODE_PRIVATE).getString("Favorites_key", null)

    /** Start, then the auto-change dialog with an interval of [minutes] minutes. */
    private fun MainActivity.startLoop(minutes: Int, live: Boolean? = null): AlertDialog {
        findViewById<View>(R.id.start_button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Hours are set to 0, so the interval is just the minutes: startLoop(2) yields 2 × 60,000
        // = 120,000 ms.
        dialog.findViewById<NumberPicker>(R.id.hours_picker).value = 0
        dialog.findViewById<NumberPicker>(R.id.minutes_picker).value = minutes
        // A null live flag leaves the dialog's radio selection untouched.
        live?.let { dialog.findViewById<RadioButton>(if (it) R.id.interval_live_radio_btn else R.id.interval_static_radio_btn).isChecked = true }
        return dialog
    }

    private fun MainActivity.chooser(): ShadowActivity.IntentForResult {
        var chooser: ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult is empty until the export has finished. It also consumes
        // the intent, so the first one found is kept in chooser.
        waitFor { shadowOf(this).nextStartedActivityForResult?.also { chooser = it } != null }
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser!!.intent.action)
        return chooser!!
    }

    private fun component(chooser: ShadowActivity.IntentForResult) =
        chooser.intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!.className

    @Test
    fun tappingARowFlipsItsLoopFlagAndDraggingReorders() {
        val activity = openFavorites("still1.png", "still2.png", "live1.gif")
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, grid.adapter!!.itemCount)
        val row = grid.bound(1)
        row.performClick()
        // A row without a suffix stores |f after one tap, so a favorite starts with its loop flag
        // on.
        assertEquals("""["still1.png","still2.png|f","live1.gif"]""", stored())
        assertEquals(R.drawable.ic_baseline_favorite_border_24, shadowOf(row.findViewById<ImageView>(R.id.fav_icon).drawable).createdFromResId)
        row.performClick()
        assertEquals("""["still1.png","still2.png|t","live1.gif"]""", stored())

        // A measured and laid-out grid binds holders for positions 0 and 2, which onMove needs.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 480, 2000)
        // The drag callback is read from ItemTouchHelper's private mCallback field, taken from the
        // helper installed as the grid's first item decoration.
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(grid.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        drag.onMove(grid, grid.findViewHolderForAdapterPosition(0)!!, grid.findViewHolderForAdapterPosition(2)!!)
        // Moving 0 onto 2 swaps the two rows and leaves the middle one in place, giving live1,
        // still2, still1.
        assertEquals("""["live1.gif","still2.png|t","still1.png"]""", stored())
    }

    @Test
    fun startExportsTheChosenKindAndTheLoopServicesShowIt() {
        val activity = openFavorites("still1.png", "live1.gif", "still2.png")
        val dialog = activity.startLoop(2, live = false)
        // The type choice appears because the favorites mix still and live files.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.auto_change_wallpaper_type_radio_group).visibility)
        dialog.findViewById<View>(R.id.confirm_loop_btn).performClick()
        val chooser = activity.chooser()
        assertEquals(LoopWallpaperService::class.java.name, component(chooser))
        // Choosing the still kind leaves out live1.gif, and the exported names drop the dot, so
        // still1.png becomes still1png.
        assertEquals(listOf("still1png", "still2png"), WallpaperUtils.getFavoriteFilenames(app, true))
        assertArrayEquals(served("still2.png"), File(LoopCache.getLoopsDir(app, true), "still2png").readBytes())
        assertEquals(120_000L, WallpaperUtils.getLoopInterval(app, true))
        // The progress text reads 2 / 2 after the two still files have been exported.
        assertEquals(activity.getString(R.string.loading_text) + " 2 / 2", activity.findViewById<TextView>(R.id.loading_text).text.toString())

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        // The wait ends when the main list is filled and the preview directory, loops_preview, has
        // been removed.
        waitFor { WallpaperUtils.getFavoriteFilenames(app, false).isNotEmpty() && !File(app.filesDir, "loops_preview").exists() }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.loop_started_text)))
        assertEquals(listOf("still1png", "still2png"), WallpaperUtils.getFavoriteFilenames(app, false))
        assertEquals(120_000L, WallpaperUtils.getLoopInterval(app, false))
        assertArrayEquals(served("still1.png"), File(LoopCache.getLoopsDir(app, false), "still1png").readBytes())

        // The still loop service draws the main loop's current image.
        ShadowEngine.preview = false
        val holder = CanvasHolder().also { ShadowEngine.surfaceHolder = it }
        Robolectric.setupService(LoopWallpaperService::class.java).onCreateEngine().onVisibilityChanged(true)
        assertTrue(shadowOf(holder.canvas).description, shadowOf(holder.canvas).description.contains("loops/still1png"))
    }

    @Test
    fun liveFavoritesLoopThroughTheLiveService() {
        val activity = openFavorites("live1.gif", "live2.gif")
        val dialog = activity.startLoop(1)
        // The type choice stays hidden when every favorite is live.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.auto_change_wallpaper_type_radio_group).visibility)
        dialog.findViewById<View>(R.id.confirm_loop_btn).performClick()
        assertEquals(LoopLiveWallpaperService::class.java.name, component(activity.chooser()))
        // A live .gif favorite is exported as an .mp4 with the same base name.
        assertArrayEquals(served("live2.mp4"), File(LoopCache.getLoopsDir(app, true), "live2.mp4").readBytes())

        // The preview of the live loop service plays the exported loop's current video.
        ShadowEngine.preview = true
        ShadowEngine.surfaceHolder = CanvasHolder()
        Robolectric.setupService(LoopLiveWallpaperService::class.java).onCreateEngine().onVisibilityChanged(true)
        val played = File(LoopCache.getLoopsDir(app, true), "live1.mp4")
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(played)), playerOf(UriPlayer::class.java)!!.source())
    }

    @Test
    fun pickLoopAdvancesByEveryIntervalThatPassed() {
        val dir = LoopCache.getLoopsDir(app, true)
        val names = listOf("a.mp4", "b.mp4", "c.mp4").onEach { File(dir, it).writeText(it) }
        WallpaperUtils.saveFavoriteFilenames(app, names, true)
        WallpaperUtils.saveLoopInterval(app, 60_000, true)
        // Three files, a 60-second interval and a counter at 0 make up the starting state.
        WallpaperUtils.setAutoChangeCounter(app, 0, true)
        // The clock: the last change is set back by the time that has passed.
        fun pickAfter(passed: Long): String {
            WallpaperUtils.saveLastChangeTime(app, System.currentTimeMillis() - passed, true)
            return LoopCache.pickLoop(app, true)!!.name
        }
        // 59,000 ms is less than one interval, so the counter stays 0 and a is picked.
        assertEquals("a.mp4", pickAfter(59_000))
        // 150,000 / 60,000 gives 2 whole intervals, so the counter goes from 0 to 2 and c is
        // picked.
        assertEquals("c.mp4", pickAfter(150_000))
        assertEquals(2, WallpaperUtils.getAutoChangeCounter(app, true))
        // One interval moves the counter from 2 to 3, and 3 mod 3 = 0 brings the loop back to a.
        assertEquals("a.mp4", pickAfter(60_001))
        // No interval has passed since that advance, so the same file is picked again.
        assertEquals("a.mp4", LoopCache.pickLoop(app, true)!!.name)
    }

    @Test
    fun cancelAnEmptyLoopOrAFailedExportLeaveTheGrid() {
        var activity = openFavorites("still1.png")
        // Cancelling hides the loading screen and leaves the grid visible.
        activity.startLoop(1).findViewById<View>(R.id.cancel_loop_btn).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.recycler_view).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loading_screen).visibility)

        // The only favorite has its loop flag off, so the loop is empty and a message dialog is
        // shown instead of an export.
        activity = openFavorites("still1.png|f")
        activity.startLoop(1).findViewById<View>(R.id.confirm_loop_btn).performClick()
        assertEquals(activity.getString(R.string.empty_favorites_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // gone.png is not in the served catalogue, so the export fails with an error toast and
        // opens no chooser.
        activity = openFavorites("gone.png")
        activity.startLoop(1).findViewById<View>(R.id.confirm_loop_btn).performClick()
        waitFor { ShadowToast.showedToast(activity.getString(R.string.error_loading_msg)) }
        assertFalse(shadowOf(activity).nextStartedActivityForResult != null)
    }
}

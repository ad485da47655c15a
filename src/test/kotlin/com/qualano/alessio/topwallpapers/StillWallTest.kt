package com.qualano.alessio.topwallpapers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.qualano.alessio.topwallpapers.fragments.WallPagerFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import wallpaper.WallpaperUtils

/** The still-wall screens: the pager opened from the Gallery and a favorite opened from Favorites. */
@RunWith(RobolectricTestRunner::class)
class StillWallTest {

    /**
     * A getter rather than a stored value, so it always reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FakeMediaStore.rows.clear()
        ShadowToast.reset()
    }

    /** The first (still) category's pager, opened on its wall at [position]. */
    private fun openPager(position: Int = 0): MainActivity {
        val activity = startApp()
        // tap binds a fresh holder for Home's first position, clicks it, then runs the looper
        // once.
        activity.findViewById<RecyclerView>(R.id.recycler_view).tap(0)
        // The grid position is the wall index, and the pager opens on that wall.
        activity.findViewById<RecyclerView>(R.id.wall_category_recycler).tap(position)
        return activity
    }

    /**
     * !! fails the test if the resolver cannot open the URI; use closes the stream.
     */
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured inside the loop;
        // calling it again would give the next intent or null.
        waitFor { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Granted on the application's shadow, so the app's permission check passes without any
     * request.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun publishedImage(): ByteArray {
        // A row counts as published once IS_PENDING reads 0, after the app has finished writing
        // the file.
        waitFor { FakeMediaStore.rows.values.any { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 } }
        // single() also checks that exactly one row was inserted.
        val (row, values) = FakeMediaStore.rows.entries.single()
        assertEquals("Pictures/Walloop", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        return FakeMediaStore.files.getValue(row).readBytes()
    }

    @Test
    fun swipingSelectsTheVisibleWall() {
        val activity = openPager(1)
        val category = activity.wallViewModel().getCategoryAt(0)!!
        // Changes the page without a swipe gesture; the empty waitFor runs the looper once so the
        // page change can reach the view model.
        activity.findViewById<ViewPager2>(R.id.pager_wallpaper).currentItem = 2
        waitFor { true }
        // The pager opened on wall 1, so a stale selection would fail here.
        assertEquals(category.getWall(2), activity.wallViewModel().wall.value)
    }

    @Test
    fun saveAsksForStorageThenWritesTheImageToPictures() {
        // Inserts for the MediaStore authority now land in FakeMediaStore's rows.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val activity = openPager()
        activity.findViewById<View>(R.id.wallpaper_save).performClick()
        waitFor { true }
        // Without the permission nothing is written yet.
        assertTrue(FakeMediaStore.rows.isEmpty())
        // The app asked for the permission, and Robolectric records that request as an activity
        // started with an action ending in REQUEST_PERMISSIONS.
        assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.action!!.endsWith("REQUEST_PERMISSIONS"))

        grantStorage()
        // The pager fragment sits under the current navigation destination, hence
        // primaryNavigationFragment and then its childFragmentManager.
        val pager = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<WallPagerFragment>().single()
        // The result is delivered by hand with request code 32, after the grant, so a fresh
        // permission check also passes.
        pager.onRequestPermissionsResult(32, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The published file must hold exactly the bytes served for the selected wall.
        assertArrayEquals(served(activity.wallViewModel().wall.value!!.imageId), publishedImage())
    }

    @Test
    fun aSaveThatStorageRefusesShowsTheFailure() {
        // Permission is granted but no provider answers MediaStore.AUTHORITY, so the insert has
        // nowhere to go.
        grantStorage()
        val activity = openPager()
        activity.findViewById<View>(R.id.wallpaper_save).performClick()
        waitFor { ShadowToast.showedToast(activity.getString(R.string.wall_saved_unsuccessfully)) }
    }

    @Test
    fun aWallWhoseDownloadFailsIsNeitherSavedNorHandedOn() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        grantStorage()
        // The fresh folder holds only categories.json, so the download of gone.png fails.
        serveCatalogue("[" + category("NATURE", "static", listOf("gone.png")) + "]")
        try {
            val activity = openPager()
            activity.findViewById<View>(R.id.wallpaper_save).performClick()
            waitFor { ShadowToast.showedToast(activity.getString(R.string.wall_saved_unsuccessfully)) }
            assertTrue(FakeMediaStore.rows.isEmpty())
            // A failure that escapes the app's code would stop the app.
            val escaped = ArrayList<Throwable>()
            // Catches exceptions thrown on other threads, which otherwise would not fail this
            // test.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped += e }
            activity.findViewById<View>(R.id.wallpaper_setAs).performClick()
            activity.findViewById<View>(R.id.wallpaper_action_share).performClick()
            // About fifty looper runs over half a second give the failing downloads time to report
            // back.
            repeat(50) { waitFor { true }; Thread.sleep(10) }
            // Neither set-as nor share may start an activity without the image.
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals(listOf<Throwable>(), escaped)
        } finally {
            // Restored in finally so that a failed assertion does not leave the handler or the
            // catalogue in place for other tests.
            Thread.setDefaultUncaughtExceptionHandler(null)
            resetWww()
        }
    }

    @Test
    fun shareAndSetAsHandTheDownloadedImageToOtherApps() {
        val activity = openPager()
        // Read from the served folder, the bytes that share and set-as must both pass on.
        val bytes = served(activity.wallViewModel().wall.value!!.imageId)

        activity.findViewById<View>(R.id.wallpaper_action_share).performClick()
        val share = nextStarted()
        assertEquals(Intent.ACTION_SEND, share.action)
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Share goes through the app's FileProvider, whose authority is the package name plus
        // .fileprovider.
        assertEquals("${app.packageName}.fileprovider", shared.authority)
        assertArrayEquals(bytes, read(shared))

        activity.findViewById<View>(R.id.wallpaper_setAs).performClick()
        val setAs = nextStarted()
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.action)
        // Set-as uses a fixed authority, not one derived from the package name.
        assertEquals("com.example.topwallpapers", setAs.data!!.authority)
        assertArrayEquals(bytes, read(setAs.data!!))
    }

    @Test
    fun theFavoriteButtonTogglesTheWallInFavorites() {
        val activity = openPager()
        val wall = activity.wallViewModel().wall.value!!
        val button = activity.findViewById<ImageView>(R.id.appbar_wallpaper_favorites)
        // The first click stores the favorite and switches the icon to ic_favorite_enabled; the
        // second click undoes both.
        button.performClick()
        assertTrue(WallpaperUtils.isFavorite(activity, wall.imageId))
        assertEquals(R.drawable.ic_favorite_enabled, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        assertFalse(WallpaperUtils.isFavorite(activity, wall.imageId))
        assertEquals(R.drawable.ic_favorite_disabled, shadowOf(button.drawable).createdFromResId)
    }

    @Test
    fun everySeventhBackShowsAnInterstitial() {
        val activity = openPager()
        val shown = fullScreenAdsFromNow()
        // The back counter is held on MainActivity's companion and outlives tests, so it is zeroed
        // to start the count here.
        MainActivity.counter.set(0)
        // shown() must equal (time + 1) / 7: 0 for passes 0 to 5, 1 for passes 6 to 12, and 2 at
        // pass 13.
        repeat(14) { time ->
            if (time > 0) activity.findViewById<RecyclerView>(R.id.wall_category_recycler).tap(0)
            activity.onBackPressedDispatcher.onBackPressed()
            waitFor { true }
            assertEquals(R.id.galleryFragment, activity.navController().currentDestination!!.id)
            assertEquals((time + 1) / 7, shown())
            // Closing the interstitial loads the next one.
            if (time == 6) ShadowDialog.getLatestDialog().dismiss()
        }
        // After fourteen backs, two full cycles of seven, the counter is back at 0.
        assertEquals(0, MainActivity.counter.get())
    }

    @Test
    fun aStillFavoriteCanBeSetSharedSavedAndUnstarred() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        grantStorage()
        // A still favorite opens on wallFragment.
        val activity = openFavorite("still2.png", R.id.wallFragment)
        activity.findViewById<View>(R.id.setAs).performClick()
        assertEquals(Intent.ACTION_ATTACH_DATA, nextStarted().action)
        activity.findViewById<View>(R.id.share).performClick()
        // Share hands on the served bytes of the favorite itself.
        assertArrayEquals(served("still2.png"), read(nextStarted().getParcelableExtra(Intent.EXTRA_STREAM)!!))

        activity.findViewById<View>(R.id.save).performClick()
        // Export writes one published row before the success toast is checked.
        assertArrayEquals(served("still2.png"), publishedImage())
        waitFor { ShadowToast.showedToast(activity.getString(R.string.favorites_export_success)) }

        // In this screen the star is the view with id wall, and it starts on because the image is
        // a favorite.
        val star = activity.findViewById<ImageView>(R.id.wall)
        assertEquals(R.drawable.ic_star_on, shadowOf(star.drawable).createdFromResId)
        // One click removes the favorite and switches the icon to ic_star_off.
        star.performClick()
        assertFalse(WallpaperUtils.isFavorite(activity, "still2.png"))
        assertEquals(R.drawable.ic_star_off, shadowOf(star.drawable).createdFromResId)
    }

    @Test
    fun anExportThatStorageRefusesShowsTheFailure() {
        // With no provider registered for MediaStore, the export fails even with the permission
        // granted.
        grantStorage()
        val activity = openFavorite("still2.png", R.id.wallFragment)
        activity.findViewById<View>(R.id.save).performClick()
        waitFor { ShadowToast.showedToast(activity.getString(R.string.favorites_export_failure)) }
    }
}

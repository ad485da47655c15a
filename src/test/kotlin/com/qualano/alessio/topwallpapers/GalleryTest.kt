/*
 * Robolectric tests of a category's gallery, run against a catalogue served before each test: BIG
 * holds 50 still walls, and HD + LIVE holds three live walls costing 2 keys. The tests cover the
 * ad slot and its hiding, locks on live walls, shuffling, back navigation, and which pager a
 * tapped wall opens. A final test checks Category's position arithmetic directly, with no
 * activity.
 */
package com.qualano.alessio.topwallpapers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.nativead.NativeAd
import billing.BillingRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wallpaper2.Category

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    @Before
    fun setUp() {
        serveCatalogue(
            "[" + listOf(
                category("BIG", "static", (0 until 50).map { "s$it.png" }),
                category("HD + LIVE", "live", listOf("l0.png", "l1.png", "l2.png"), keys = 2),
            ).joinToString() + "]"
        )
    }

    @After
    fun tearDown() = resetWww()

    private fun openGallery(index: Int): MainActivity {
        val activity = startApp()
        // The index selects the category row on Home, which opens that category's gallery.
        activity.findViewById<RecyclerView>(R.id.recycler_view).tap(index)
        return activity
    }

    private fun MainActivity.gallery() = findViewById<RecyclerView>(R.id.wall_category_recycler)

    @Test
    fun everyFortySixthCellIsAnAdSlotHiddenWhileNoAdIsLoaded() {
        val gallery = openGallery(0).gallery()
        // 50 walls plus one ad slot at position 45 give 51 cells.
        assertEquals(51, gallery.adapter!!.itemCount)
        // View type 1 marks the ad slot; the other probed positions (0, 44 and 50) are walls.
        assertEquals(listOf(0, 0, 1, 0), listOf(0, 44, 45, 50).map { gallery.adapter!!.getItemViewType(it) })
        // With the ad list cleared, the slot binds as invisible.
        Category.companion.clearAds()
        assertEquals(View.INVISIBLE, gallery.bound(45).visibility)
    }

    @Test
    fun lockedLiveWallsShowALockUntilRedeemedOrAllUnlocked() {
        val activity = openGallery(1)
        val gallery = activity.gallery()
        val category = activity.wallViewModel().getCategoryAt(1)!!
        // An entry for wall 1's imageId in the KEYS preferences leaves that wall without a lock,
        // while walls 0 and 2 keep theirs.
        activity.getSharedPreferences("KEYS", 0).edit().putBoolean(category.getWall(1).imageId, false).commit()
        fun lockShown(position: Int) = gallery.bound(position).findViewById<View>(R.id.lock_icon).visibility == View.VISIBLE
        assertEquals(listOf(true, false, true), (0..2).map { lockShown(it) })

        // Setting unlockAll to true removes every lock, including those of the walls not yet
        // redeemed.
        BillingRepository.getInstance(RuntimeEnvironment.getApplication()).unlockAll.value = true
        assertEquals(listOf(false, false, false), (0..2).map { lockShown(it) })
    }

    @Test
    fun shuffleReordersTheWallsAndRenumbersTheirPositions() {
        val activity = openGallery(0)
        val category = activity.wallViewModel().getCategoryAt(0)!!
        val before = (0 until 50).map { category.getWall(it).imageId }
        shadowOf(activity).clickMenuItem(R.id.shuffle)
        assertNotEquals(before, (0 until 50).map { category.getWall(it).imageId })
        // After the shuffle, each wall's position matches its new index, 0 to 49.
        assertEquals((0 until 50).toList(), (0 until 50).map { category.getWall(it).position })
    }

    @Test
    fun backReturnsHome() {
        val activity = openGallery(0)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.homeFragment, activity.navController().currentDestination!!.id)
    }

    @Test
    fun aTappedWallOpensInThePagerOfItsKind() {
        var activity = openGallery(0)
        // Tapping cell 3 opens the still pager at item 3 and makes that wall the view model's
        // current wall.
        activity.gallery().tap(3)
        assertEquals(R.id.wallPagerFragment, activity.navController().currentDestination!!.id)
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.pager_wallpaper).currentItem)
        assertSame(activity.wallViewModel().getCategoryAt(0)!!.getWall(3), activity.wallViewModel().wall.value)

        activity = openGallery(1)
        // A wall from the live category opens the live pager instead.
        activity.gallery().tap(2)
        assertEquals(R.id.liveWallPagerFragment, activity.navController().currentDestination!!.id)
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.view_pager).currentItem)
    }

    @Test
    fun adSlotsSitAtEveryFortySixthPositionUpToFifty() {
        val slots = Category.companion
        // Ads sit at 45 + 46k for k from 0 to 49, so 45 and 91 are ad slots. The fiftieth slot is
        // 2299, which makes 2300 a wall.
        assertTrue(slots.isWallPosition(0))
        assertFalse(slots.isWallPosition(45))
        assertFalse(slots.isWallPosition(91))
        assertTrue(slots.isWallPosition(2300))
        // A wall's index is its position minus the ad slots before it: 47 − 1 = 46, and 2300 − 50
        // = 2250.
        assertEquals(listOf(44, 45, 46, 2250), listOf(44, 46, 47, 2300).map { slots.toWallIndex(it) })

        val category = Category("C", "i.png", Category.WallpaperType.STD, 1, 0)
        category.setWallpapers((0 until 100).map { wallpaper2.WallpaperItem("w$it.png", true, category, it) })
        // 100 walls take ad slots at 45 and 91 only, because the next slot, 137, lies past the
        // end, giving 102 cells.
        assertEquals(102, category.countWithAds)
        slots.clearAds()
        val ads = (0..1).map { NativeAd("ad $it", "body", "Open") }
        ads.forEach { slots.addAd(it) }
        // Slots cycle through the loaded ads, so the third slot, 137, takes ads[2 mod 2], which is
        // ads[0].
        assertEquals(listOf(ads[0], ads[1], ads[0]), listOf(45, 91, 137).map { category.getAdAt(it) })
        assertFalse(slots.isAdExpired())
        // The ads are cleared again so that no other test starts with these ones.
        slots.clearAds()
    }

}

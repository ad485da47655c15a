/*
 * Robolectric tests of app start-up. Each test builds MainActivity, runs the main looper through
 * waitFor until the catalogue download has been handed back, then checks the WallViewModel's
 * categories and Home's RecyclerView. The default catalogue folder is served unless a test calls
 * serveCatalogue first. tearDown points the stubs.www property back so that a written catalogue
 * cannot leak into later tests. Entries come from the category helper, so each JSON object has a
 * title, an icon, a type, optional keys and items.
 */
package com.qualano.alessio.topwallpapers

import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() = resetWww()

    @Test
    fun startFetchesTheCatalogueAndHomeListsItsCategories() {
        // setup() takes the activity through create, start and resume. The catalogue only arrives
        // afterwards from an IO thread, hence the wait. Unlike startApp, this does not call
        // resetSingletons first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // If the adapter never gets an item, waitFor fails after about ten seconds of polling.
        waitFor { list.adapter!!.itemCount > 0 }
        // The stand-in catalogue (stubs/www/catalogue.example/categories.json) has six categories.
        assertEquals(6, list.adapter!!.itemCount)
        // Consent was gathered through the stand-in, so ads may be requested.
        assertTrue(ConsentManager.companion.obtain(RuntimeEnvironment.getApplication()).canRequestAds())
    }

    @Test
    fun catalogueEntriesBecomeCategoriesOfTheirType() {
        // Eight entries cover each type the assertions rely on: static, live with and without
        // keys, two rate entries, video_from_gallery, and the unknown type hologram.
        serveCatalogue(
            "[" + listOf(
                category("NATURE", "static", listOf("a.png", "b.png")),
                category("CITY", "static", listOf("c.png")),
                category("HD + LIVE", "live", listOf("d.png"), keys = 2),
                category("MOTION", "live", listOf("e.gif", "f.png")),
                category("RATE US", "rate", emptyList()),
                category("RATE AGAIN", "rate", emptyList()),
                category("YOUR VIDEOS", "video_from_gallery", emptyList()),
                category("ODD", "hologram", listOf("g.png")),
            ).joinToString() + "]"
        )
        // startApp waits until the categories LiveData is non-null, so value!! holds here.
        val categories = startApp().wallViewModel().getCategories().value!!
        assertEquals(
            listOf("NATURE", "CITY", "HD + LIVE", "MOTION", "RATE US", "RATE AGAIN", "YOUR VIDEOS", "ODD"),
            categories.map { it.name })
        // Indices 2 and 3 are the live entries and 1 is static. isGif follows the live type, not
        // the file name: HD + LIVE holds only d.png.
        assertEquals(listOf(true, false, true), listOf(categories[2].isGif, categories[1].isGif, categories[3].isGif))
        assertEquals(listOf(true, true), listOf(categories[4].isRate, categories[6].isYourVideos))
        // A live category without "keys" costs one key; each category knows its own index.
        assertEquals(listOf(2, 1), listOf(categories[2].numKeys, categories[3].numKeys))
        // Positions run 0 to 7 in catalogue order, so the second rate entry and the unknown type
        // are kept, not dropped.
        assertEquals((0..7).toList(), categories.map { it.position })
        // Walls belong to their category, in catalogue order, and a live category's walls are animated.
        val motion = categories[3]
        // getWall takes an index below wallCount. MOTION's two items come back as e.gif, then
        // f.png.
        assertEquals(listOf("e.gif", "f.png"), (0 until motion.wallCount).map { motion.getWall(it).imageId })
        // Each wall points back to the category object it came from.
        assertEquals(motion, motion.getWall(1).owner)
        // f.png counts as animated although it is a png, because its category is live.
        assertEquals(true, motion.getWall(1).isAnimated)
        // The hologram entry becomes neither a live nor a rate category.
        assertEquals(false, categories[7].isGif || categories[7].isRate)
    }

    @Test
    fun aCatalogueThatCannotBeFetchedOrParsedShowsTheErrorAndAnEmptyHome() {
        // Two failing inputs. With null, no categories.json is written at all. The second has a
        // valid NATURE entry followed by an object with only a title. The test expects the error
        // in both cases, not a home showing NATURE alone.
        for (catalogue in listOf(null, "[" + category("NATURE", "static", listOf("a.png")) + ", {\"title\": \"BROKEN\"}]")) {
            serveCatalogue(catalogue)
            // Cleared on each pass, so the first pass's error toast cannot satisfy the second
            // pass's wait.
            ShadowToast.reset()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { ShadowToast.showedToast(activity.getString(R.string.error_loading_msg)) }
            // The categories stay unset rather than becoming an empty list, yet the adapter exists
            // with zero items.
            assertNull(activity.wallViewModel().getCategories().value)
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        }
    }
}

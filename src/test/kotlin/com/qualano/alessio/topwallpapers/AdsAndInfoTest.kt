/*
 * Robolectric tests of the Info screen's link rows, the app-open ad cycle and the ads shown in a
 * gallery. Each test starts the app with startApp, and tearDown calls resetWww after every test.
 * The app-open test drives the ad manager directly and switches consent off and on between calls,
 * counting shown ads and dismissals. The gallery test serves one 50-wall category so that position
 * 45 becomes an ad slot.
 */
package com.qualano.alessio.topwallpapers

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wallpaper2.Category

/** The Info links, and the ads that the app requests through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdsAndInfoTest {

    /**
     * The cast gives access to getAppOpenManager, which the app-open test calls directly.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @After
    fun tearDown() {
        resetWww()
    }

    @Test
    fun infoRowsOpenTheirPages() {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.infoFragment)
        waitFor { true }
        // Each row is clicked in turn, and the data URI of the activity it started is collected,
        // so the list order follows the row order.
        val pages = listOf(R.id.viewRate, R.id.viewInfo, R.id.viewContact, R.id.viewMoreApps).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity.data.toString()
        }
        assertEquals(listOf("market://details?id=com.example.wallpapers", "https://about.example/",
            "https://support.example/", "https://homepage.example/"), pages)
    }

    @Test
    fun theAppOpenAdIsShownOnceConsentIsGatheredAndLoadedAgainAfterItIsDismissed() {
        val activity = startApp()
        // The latest dialog is the app-open ad that loadAds showed after consent was gathered
        // during startApp.
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        val manager = app.getAppOpenManager()
        var dismissed = 0
        // The count starts here, so the ad already on screen is not counted.
        val shown = fullScreenAdsFromNow()
        // Each call passes a dismissal callback that increments dismissed, which the test checks
        // at the end.
        val show = { manager.showAdIfAvailable(activity, { dismissed++ }, {}); waitFor { true } }

        // One ad on screen at a time.
        show()
        assertEquals(0, shown())
        first.dismiss()
        val consent = UserMessagingPlatform.getConsentInformation(app)
        // Resetting consent makes canRequestAds false, so the next call must request nothing.
        consent.reset()
        // Without consent no ad is requested.
        show()
        assertEquals(0, shown())
        // Consent is requested again, and the test continues only once canRequestAds has turned
        // true.
        consent.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {}, {})
        waitFor { consent.canRequestAds() }
        show()
        assertEquals(1, shown())
        ShadowDialog.getLatestDialog().dismiss()
        waitFor { true }
        // Of the three calls, only the third showed an ad, and dismissing it ran that call's
        // callback exactly once.
        assertEquals(1, dismissed)
    }

    @Test
    fun galleriesCarryABannerAndShowNativeAdsInTheirSlots() {
        serveCatalogue("[" + category("BIG", "static", (0 until 50).map { "s$it.png" }) + "]")
        val activity = startApp()
        activity.findViewById<RecyclerView>(R.id.recycler_view).tap(0)

        val banner = activity.findViewById<FrameLayout>(R.id.adContainer).getChildAt(0) as AdView
        assertEquals(AdSize.BANNER, banner.adSize)
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text.toString())
        // With 50 walls the grid has 51 cells, and position 45 is its one ad slot.
        val slot = activity.findViewById<RecyclerView>(R.id.wall_category_recycler).bound(45)
        assertEquals(View.VISIBLE, slot.visibility)
        assertEquals("Ad", slot.findViewById<TextView>(R.id.ad_headline).text.toString())
        assertEquals(View.GONE, slot.findViewById<TextView>(R.id.ad_store).visibility)
        // The slot binds the first ad in Category's list.
        assertSame(Category.getAllAds()[0], slot.findViewById<com.google.android.gms.ads.nativead.NativeAdView>(R.id.ad_view).nativeAd)
    }
}

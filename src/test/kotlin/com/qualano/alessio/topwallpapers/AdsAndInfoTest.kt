package com.qualano.alessio.topwallpapers

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wallpaper2.Category

/** The Info links, and the ads that the app requests through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdsAndInfoTest {

    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @After
    fun tearDown() {
        Category.companion.clearAds()
        resetWww()
    }

    @Test
    fun infoRowsOpenTheirPages() {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.infoFragment)
        waitFor { true }
        val pages = listOf(R.id.viewRate, R.id.viewInfo, R.id.viewContact, R.id.viewMoreApps).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity.data.toString()
        }
        assertEquals(listOf("market://details?id=com.example.wallpapers", "https://about.example/",
            "https://support.example/", "https://homepage.example/"), pages)
    }

    private class FakeAppOpenAd : AppOpenAd() {
        var callback: FullScreenContentCallback? = null
        var shows = 0
        override fun setFullScreenContentCallback(callback: FullScreenContentCallback) { this.callback = callback }
        override fun show(activity: Activity) { shows++ }
    }

    @Test
    fun theAppOpenAdIsRequestedOnlyWithConsentAndShownOnceLoaded() {
        val activity = startApp()
        val consent = UserMessagingPlatform.getConsentInformation(app)
        val manager = AppOpenManager(app)
        var failed = 0
        var dismissed = 0
        val show = { manager.showAdIfAvailable(activity, { dismissed++ }, { failed++ }); waitFor { true } }

        consent.reset()
        show()
        assertEquals(0, failed)
        consent.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {}, {})
        waitFor { consent.canRequestAds() }
        show()
        assertEquals(1, failed)

        val ad = FakeAppOpenAd()
        AppOpenManager.setAppOpenAd(manager, ad)
        show()
        ad.callback!!.onAdShowedFullScreenContent()
        show()
        assertEquals(1, ad.shows)
        ad.callback!!.onAdDismissedFullScreenContent()
        assertEquals(1, dismissed)
        show()
        assertEquals(listOf(1, 2), listOf(ad.shows, failed))
        activity.showInterstitialAd()
    }

    @Test
    fun galleriesCarryABannerAndShowNativeAdsInTheirSlots() {
        serveCatalogue("[" + category("BIG", "static", (0 until 50).map { "s$it.png" }) + "]")
        val ad = nativeAd("Headline", "Store")
        Category.companion.addAd(ad)
        val activity = startApp()
        activity.findViewById<RecyclerView>(R.id.recycler_view).tap(0)

        val banner = activity.findViewById<FrameLayout>(R.id.adContainer).getChildAt(0) as AdView
        assertEquals(AdSize.BANNER, banner.adSize)
        val slot = activity.findViewById<RecyclerView>(R.id.wall_category_recycler).bound(45)
        assertEquals(View.VISIBLE, slot.visibility)
        assertEquals("Headline", slot.findViewById<TextView>(R.id.ad_headline).text.toString())
        assertEquals("Store", slot.findViewById<TextView>(R.id.ad_store).text.toString())
        assertTrue(slot.findViewById<com.google.android.gms.ads.nativead.NativeAdView>(R.id.ad_view).nativeAd === ad)
    }
}

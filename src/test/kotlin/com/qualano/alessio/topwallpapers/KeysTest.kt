/*
 * Covers the Keys screen and the rules around keys. It checks the screen with no store, buying and
 * refreshing through BillingRepository once its client is swapped for a FakeBillingClient, earning
 * a key by sharing, signature checks, spending keys by category, and keys that arrive in push
 * messages. Every test starts from two keys, as the asserts of 2 before any change show.
 */
package com.qualano.alessio.topwallpapers

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import app.favorites.MainViewModel
import app.loops.KeyManager
import billing.BillingRepository
import billing.Security
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.messaging.RemoteMessage
import com.qualano.alessio.topwallpapers.service.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import wallpaper2.Category
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** Keys: the Keys screen over billing, the billing rules, and keys that push messages bring. */
@RunWith(RobolectricTestRunner::class)
class KeysTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new KeyManager on each call, so the count read is whatever is stored at that moment.
     */
    private fun keys() = KeyManager(app).numKeys

    private fun openKeys(): MainActivity {
        val activity = startApp()
        shadowOf(activity).clickMenuItem(R.id.keysFragment)
        waitFor { true }
        return activity
    }

    /** Billing that answers from now on, through the app's own repository. */
    private fun MainActivity.billing(vararg purchases: Purchase): FakeBillingClient {
        // The screen's view model has started billing; its client is swapped for the fake.
        ViewModelProvider(this)[MainViewModel::class.java]
        val fake = FakeBillingClient(purchases.toList())
        // billingClient is private, so it is set on the singleton by reflection. Every later
        // client call from the repository then reaches the fake, which records launches, purchase
        // queries, consumes, acknowledgements and ending.
        BillingRepository::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
            .set(BillingRepository.getInstance(app), fake)
        return fake
    }

    /**
     * ProductDetails has no public constructor, so its String constructor is opened by reflection
     * and given JSON. priceAmountMicros is the price in millionths: 4_990_000 is 4.99 EUR and
     * 990_000 is 0.99 EUR.
     */
    private fun product(id: String, micros: Long) = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"$id","type":"inapp","title":"$id (Keys)","name":"$id","description":"$id keys",
               "oneTimePurchaseOfferDetails":{"priceAmountMicros":$micros,"priceCurrencyCode":"EUR","formattedPrice":"$micros"}}""")

    /**
     * A purchase in purchaseState 0 that is not yet acknowledged. The refresh test shows its
     * signature is not accepted.
     */
    private fun purchase(id: String) = Purchase(
        """{"orderId":"o-$id","packageName":"${app.packageName}","productId":"$id","purchaseTime":1,"purchaseState":0,"purchaseToken":"t-$id","acknowledged":false}""",
        "c2lnbmF0dXJl")

    @Test
    fun withoutAStoreTheKeysScreenStaysUnpaid() {
        val activity = openKeys()
        val repository = BillingRepository.getInstance(app)
        // With no store, product details and unlock-all stay null and the count stays at 2. buy is
        // INVISIBLE while vote is GONE.
        assertNull(repository.productDetails.value)
        assertNull(repository.unlockAll.value)
        assertEquals(2, keys())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buy_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vote_button).visibility)
    }

    @Test
    fun buyStartsTheBillingFlowForTheCheckedProductSortedByPrice() {
        val activity = openKeys()
        val billing = activity.billing()
        // The products are given dearest first. Checking 584 must still buy cento, so the options
        // follow the dialog's own price order, not this list.
        BillingRepository.getInstance(app).productDetails.value = listOf(product("cento", 4_990_000), product("dieci", 990_000))
        activity.findViewById<View>(R.id.buy_button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val options = dialog.findViewById<RadioGroup>(R.id.radio_group_keys)
        assertEquals(583, options.checkedRadioButtonId)
        options.check(584)
        dialog.findViewById<View>(R.id.buy_keys).performClick()
        val bought = billing.launched.single().zzk().single() as BillingFlowParams.ProductDetailsParams
        assertEquals("cento", bought.zza().productId)
    }

    @Test
    fun sharingGivesOneKeyOncePerDay() {
        // Sharing counts only once the share activity returns RESULT_OK: keys go from 2 to 3 and
        // SHARE_DATE is stored in the activity's preferences.
        var activity = openKeys()
        activity.findViewById<View>(R.id.share_button).performClick()
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_SEND, share.intent.action)
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null)
        assertEquals(3, keys())
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getLong("SHARE_DATE", -1) > 0)

        // Reopening Keys while a SHARE_DATE is stored hides the share button.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(activity).clickMenuItem(R.id.keysFragment)
        waitFor { true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.share_button).visibility)
    }

    @Test
    fun refreshQueriesOwnedPurchasesAndGrantsNoneWithoutAValidSignature() {
        val activity = openKeys()
        val billing = activity.billing(purchase("dieci"), purchase("unlock_all"))
        activity.findViewById<View>(R.id.refresh).performClick()
        // Refresh makes exactly one purchase query. Neither owned purchase is consumed or
        // acknowledged, the count stays 2 and unlockAll stays null, since their signatures fail.
        assertEquals(1, billing.purchaseQueries)
        repeat(20) { waitFor { true } }
        assertEquals(emptyList<String>(), billing.consumed + billing.acknowledged)
        assertEquals(2, keys())
        assertNull(BillingRepository.getInstance(app).unlockAll.value)

        // Clearing the view model store must end the billing connection.
        activity.viewModelStore.clear()
        assertTrue(billing.ended)
    }

    @Test
    fun signaturesVerifyOnlyAgainstTheKeyThatMadeThem() {
        // A fresh RSA pair signs with SHA1withRSA. verify accepts only the matching data, key and
        // signature together. It returns false, without throwing, for changed data, for the app's
        // own key, or for a string that is not a key.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val key = Base64.getEncoder().encodeToString(pair.public.encoded)
        val data = """{"productId":"dieci"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(pair.private); update(data.toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        assertTrue(Security.verify(key, data, signature))
        assertFalse(Security.verify(key, """{"productId":"cento"}""", signature))
        assertFalse(Security.verify(Security.publicKey, data, signature))
        assertFalse(Security.verify("not a key", data, signature))
    }

    @Test
    fun keysNeverGoBelowZeroAndCostByCategory() {
        val keyManager = KeyManager(app)
        // Removing 3 from 2 fails and leaves the count unchanged, so the count cannot go negative.
        assertFalse(keyManager.removeKeys(3))
        assertEquals(2, keys())
        fun category(name: String) = Category(name, "i.gif", Category.WallpaperType.GIF, 1, 0)
        // Two keys afford OTHER and HD + LIVE but not PREMIUM. With zero keys neither of the first
        // two is affordable, so each costs one or two keys, and PREMIUM costs more than two.
        assertEquals(listOf(true, true, false), listOf("OTHER", "HD + LIVE", "PREMIUM").map { keyManager.hasEnoughKeys(category(it)) })
        assertTrue(keyManager.removeKeys(2))
        assertEquals(listOf(false, false), listOf("OTHER", "HD + LIVE").map { keyManager.hasEnoughKeys(category(it)) })
    }

    @Test
    fun pushMessagesAddKeysOrShowANotification() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // A keys entry adds its number to the count: 2 + 5 = 7.
        service.onMessageReceived(RemoteMessage(mapOf("keys" to "5")))
        assertEquals(7, keys())

        // Without keys, a message and image give exactly one notification on the listed channel,
        // with the message as its text and a large icon set.
        service.onMessageReceived(RemoteMessage(mapOf("message" to "New walls", "image" to "https://i.imgur.com/still1.png")))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("com.example.topwallpapers.WALLOOP", notification.channelId)
        assertEquals(2131165451, notification.smallIcon.resId)
        assertEquals("New walls", shadowOf(notification).contentText)
        assertTrue(notification.getLargeIcon() != null)
    }
}

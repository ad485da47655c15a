/*
 * Wraps one Play Billing client for the app: it connects, loads details for a fixed product
 * catalog, and turns verified purchases into coins or a global unlock, which it publishes through
 * LiveData. startConnection builds the client and connects, and onBillingSetupFinished then
 * queries product details and owned purchases. Purchases from onPurchasesUpdated or the
 * owned-purchase query go through processPurchases, which keeps verified PURCHASED entries and
 * splits them into consumables to consume and other ids to acknowledge. Successful consume or
 * acknowledge callbacks grant the item on an IO coroutine and post the new values. Because
 * billingClient is lateinit, startConnection must run before launchBillingFlow,
 * queryInAppPurchases or endConnection.
 */
package billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.loops.KeyManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import wallpaper.WallpaperPrefs
import wallpaper2.WallpaperItem

/**
 * The constructor is private, so instances come only from getInstance; the class passes itself to
 * the client as both the purchase listener and the connection listener.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Assigned only in initBillingClient; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * The coin count lives in coinStore; after each change the class reads getNumKeys back into
     * coins, so observers see the stored count.
     */
    private val coinStore = KeyManager(application)

    val productDetails = MutableLiveData<List<ProductDetails>>()
    /**
     * Stays null until grantNonConsumable posts true; nothing here sets it to false, and
     * isWallLocked treats null the same as false.
     */
    val unlockAll = MutableLiveData<Boolean>()
    val coins = MutableLiveData(coinStore.getNumKeys())

    companion object {
        private const val TAG = "BillingRepository"

        @Volatile
        private var instance: BillingRepository? = null

        // Double-checked locking: the outer read skips the lock once instance is set, and the
        // inner read stops two threads that both saw null from each building a repository.
        fun getInstance(application: Application): BillingRepository = instance ?: synchronized(this) {
            instance ?: BillingRepository(application).also { instance = it }
        }
    }

    private object ProductCatalog {
        /**
         * Every id here is sent to queryProductDetails once setup succeeds.
         */
        val all: List<String> = listOf("unlock_all", "dieci", "trenta", "cinquanta", "cento", "duecinquanta", "ottocento")
        /**
         * This matches all without unlock_all; processPurchases uses it to route purchases, so any
         * id added to all but not here is acknowledged instead of consumed.
         */
        val consumables: List<String> = listOf("dieci", "trenta", "cinquanta", "cento", "duecinquanta", "ottocento")
    }

    fun addCoins(coins: Int) {
        coinStore.addKeys(coins)
        // This uses setValue, which LiveData allows only on the main thread.
        this.coins.value = coinStore.getNumKeys()
    }

    fun startConnection() = initBillingClient()

    /**
     * Coins are spent and the wall is marked used only when removeKeys succeeds, so a failed
     * spend leaves both the wall and the count unchanged.
     */
    fun redeemWall(w: WallpaperItem) {
        // owner must be non-null; !! throws NullPointerException before any coins are touched.
        val keyCategory = w.owner!!
        if (coinStore.removeKeys(keyCategory.numKeys)) {
            coinStore.unlock(w)
            coins.setValue(coinStore.getNumKeys())
        }
    }

    fun endConnection() = billingClient.endConnection()

    // Premium walls stay locked unless everything is unlocked or the wall's key was redeemed
    fun isWallLocked(wall: WallpaperItem): Boolean {
        if (wall.isAnimated && unlockAll.value != true) {
            val sharedPreferences = application.getSharedPreferences("KEYS", Context.MODE_PRIVATE)
            // Each animated wall has a flag under its imageId in the "KEYS" preferences, and a
            // missing entry reads as true, so the wall counts as locked until something stores
            // false for it.
            return sharedPreferences.getBoolean(wall.imageId, true)
        }
        return false
    }

    private fun initBillingClient() {
        // Pending purchases are enabled for one-time products only, and auto reconnection lets the
        // client restore the service itself.
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
            .setListener(this)
            .build()

        // The connection result arrives later in onBillingSetupFinished.
        registerListener()
    }

    private fun consumeAll(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build().let {
                    // Each token is consumed in its own async call, so callbacks may finish in any
                    // order; coins are granted only on OK, so a failed consume adds nothing.
                    billingClient.consumeAsync(it) { billingResult, _ ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            grantConsumable(purchase)
                        } else {
                            Log.w(TAG, billingResult.debugMessage)
                        }
                    }
                }
        }
    }

    private fun acknowledgeNonConsumables(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            if (purchase.isAcknowledged) {
                // An already acknowledged purchase is granted again without another acknowledge
                // call.
                grantNonConsumable(purchase)
            } else {
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                // A non-OK acknowledge result is dropped without a log entry or a grant.
                billingClient.acknowledgePurchase(acknowledgeParams) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        grantNonConsumable(purchase)
                    }
                }
            }
        }
    }

    private fun grantConsumable(purchase: Purchase) = CoroutineScope(SupervisorJob().plus(Dispatchers.IO))
        .launch {
            // Only the first product id is read, and it maps to a coin amount: for example "cento"
            // adds 100 and "ottocento" adds 800, while an id not listed adds nothing; postValue is
            // used because this runs on an IO thread.
            when (purchase.products[0]) {
                "dieci" -> {
                    coinStore.addKeys(10)
                    coins.postValue(coinStore.getNumKeys())
                }
                "cinquanta" -> {
                    coinStore.addKeys(50)
                    coins.postValue(coinStore.getNumKeys())
                }
                "cento" -> {
                    coinStore.addKeys(100)
                    coins.postValue(coinStore.getNumKeys())
                }
                "duecinquanta" -> {
                    coinStore.addKeys(250)
                    coins.postValue(coinStore.getNumKeys())
                }
                "trenta" -> {
                    coinStore.addKeys(30)
                    coins.postValue(coinStore.getNumKeys())
                }
                "ottocento" -> {
                    coinStore.addKeys(800)
                    coins.postValue(coinStore.getNumKeys())
                }
            }
        }

    private fun grantNonConsumable(purchase: Purchase) = CoroutineScope(SupervisorJob().plus(Dispatchers.IO)).launch {
        // Only unlock_all has an effect: the flag is saved through WallpaperPrefs, and true is
        // then posted to observers.
        if (purchase.products[0] == "unlock_all") {
            WallpaperPrefs.setUnlockAll(application, true)
            unlockAll.postValue(true)
        }
    }

    /**
     * A flow carries a single product; its outcome arrives through onPurchasesUpdated, not through
     * this method.
     */
    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .build()).let {
            val billingParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(it)
                .build()
            billingClient.launchBillingFlow(activity, billingParams)
        }
    }

    fun queryInAppPurchases() {
        // A new set is made on each call, so results from earlier queries are not carried over.
        val queriedInAppPurchases = HashSet<Purchase>()

        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build().let {
                billingClient.queryPurchasesAsync(it) { billingResult, purchasesList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        queriedInAppPurchases.addAll(purchasesList)
                        // This runs only on OK; on failure nothing is processed and the message is
                        // logged.
                        processPurchases(queriedInAppPurchases)
                    } else {
                        Log.e(TAG, "Problem getting purchases: " + billingResult.debugMessage)
                    }
                }
            }
    }

    private fun queryProductDetails(productType: String, productList: List<String>) {
        // One Product entry is built per id, and all of them share productType.
        val productArray = ArrayList<QueryProductDetailsParams.Product>(productList.size)
        productList.forEach {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build().let { product ->
                    productArray.add(product)
                }
        }

        QueryProductDetailsParams.newBuilder()
            .setProductList(productArray)
            .build().let { queryProductDetailsParams ->
                billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // On OK the returned list replaces the previous productDetails value.
                        productDetails.postValue(productDetailsResult.productDetailsList)
                    } else {
                        Log.e(TAG, billingResult.debugMessage)
                    }
                }
            }
    }

    private fun processPurchases(purchases: Set<Purchase>) = CoroutineScope(SupervisorJob().plus(Dispatchers.IO)).launch {
        val validPurchases = HashSet<Purchase>(purchases.size)
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                // Only PURCHASED entries that pass the signature check are kept; PENDING,
                // UNSPECIFIED_STATE and other states are dropped in this call.
                Purchase.PurchaseState.PURCHASED -> if (verifyPurchase(purchase)) {
                    validPurchases.add(purchase)
                }

                Purchase.PurchaseState.PENDING -> {
                }

                Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                }

                else -> {
                }
            }
        }

        val consumables = ArrayList<Purchase>()
        val nonConsumables = ArrayList<Purchase>()
        // Ids in ProductCatalog.consumables go to the list passed to consumeAll. Every other id,
        // including unlock_all, goes to acknowledgeNonConsumables.
        validPurchases.forEach {
            // Routing uses only the first product id of each purchase.
            if (ProductCatalog.consumables.contains(it.products[0])) {
                consumables.add(it)
            } else {
                nonConsumables.add(it)
            }
        }

        // Both calls only start async requests; the grants happen later in their callbacks.
        consumeAll(consumables)
        acknowledgeNonConsumables(nonConsumables)
    }

    private fun verifyPurchase(purchase: Purchase): Boolean =
        Security.verify(Security.publicKey, purchase.originalJson, purchase.signature)

    /**
     * This starts the connection asynchronously, and the result comes back to this object's
     * onBillingSetupFinished.
     */
    private fun registerListener() = billingClient.startConnection(this)

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list does nothing.
                purchases?.let { processPurchases(it.toSet()) }
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // Reconnecting here makes setup run again, which repeats the details and purchase
                // queries.
                registerListener()
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Querying owned purchases sends an already owned item through processPurchases
                // again, so it can still be consumed or granted.
                queryInAppPurchases()
            }

            else -> {
                Log.i(TAG, billingResult.debugMessage)
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            // Only OK starts the queries; other setup results are ignored without logging.
            BillingClient.BillingResponseCode.OK -> {
                queryProductDetails(BillingClient.ProductType.INAPP, ProductCatalog.all)
                queryInAppPurchases()
            }
        }
    }

    /**
     * Nothing is done here; reconnection is left to enableAutoServiceReconnection and the
     * SERVICE_DISCONNECTED branch.
     */
    override fun onBillingServiceDisconnected() {}
}

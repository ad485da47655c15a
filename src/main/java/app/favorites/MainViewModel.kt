/*
 * Gives the screens one entry point for billing and keys. Purchases, product lists, lock checks
 * and redemptions go to the BillingRepository from getInstance, and the key check goes to a
 * KeyManager built for this model. Setting refreshPurchases to true makes the repository query
 * owned purchases again; false does nothing.
 */
package app.favorites

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.loops.KeyManager
import billing.BillingRepository
import com.android.billingclient.api.ProductDetails
import wallpaper2.Category
import wallpaper2.WallpaperItem

/**
 * Keys and purchases for the screens: the billing connection lives as long as this model.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BillingRepository.getInstance(application)
    private val keyManager = KeyManager(application)

    val productDetails: LiveData<List<ProductDetails>> = repository.productDetails
    val unlockAll: LiveData<Boolean> = repository.unlockAll

    /**
     * Set to true by the refresh button: owned purchases are queried again.
     */
    val refreshPurchases = MutableLiveData<Boolean>()
    /**
     * Kept in a field so that onCleared can remove this exact instance, since observeForever ties
     * it to no lifecycle.
     */
    private val refreshObserver = Observer<Boolean> { if (it) repository.queryInAppPurchases() }

    init {
        // The connection opens before the observer is attached, so the first refresh request
        // already finds it started.
        repository.startConnection()
        refreshPurchases.observeForever(refreshObserver)
    }

    fun purchase(activity: Activity, product: ProductDetails) = repository.launchBillingFlow(activity, product)

    fun addKeys(keys: Int) = repository.addCoins(keys)

    fun isWallLocked(wall: WallpaperItem): Boolean = repository.isWallLocked(wall)

    fun hasEnoughKeys(category: Category): Boolean = keyManager.hasEnoughKeys(category)

    fun redeemWall(wall: WallpaperItem) = repository.redeemWall(wall)

    override fun onCleared() {
        // Removed before the connection ends, so a true posted after clearing triggers no further
        // query.
        refreshPurchases.removeObserver(refreshObserver)
        repository.endConnection()
    }
}

/*
 * Every listener is called back before the method returns, so a test sees the app's reaction to a
 * purchase query, consume or acknowledge right after triggering it. The public lists and counters
 * let tests assert what the app asked for: launched flows, consumed and acknowledged tokens, the
 * number of purchase queries and whether the connection ended. queryProductDetailsAsync and the
 * other optional APIs throw UnsupportedOperationException, so any test path that reaches them
 * fails.
 */
package com.qualano.alessio.topwallpapers

import android.app.Activity
import com.android.billingclient.api.*

/**
 * Google Play billing for tests: owns [purchases], answers every request as done and records what
 * the app asked for. What the app never calls is unsupported.
 */
class FakeBillingClient(private val purchases: List<Purchase>) : BillingClient() {
    // A single OK result is reused for every response.
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    val launched = ArrayList<BillingFlowParams>()
    val consumed = ArrayList<String>()
    val acknowledged = ArrayList<String>()
    var purchaseQueries = 0
    var ended = false

    // The client always reports connected and ready, so readiness checks in the app pass without
    // waiting.
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun isReady() = true
    // Setup finishes synchronously with OK, and onBillingServiceDisconnected is never called.
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    // Ending only sets the flag; later calls are still answered.
    override fun endConnection() { ended = true }
    // The params are recorded and OK is returned, but no purchase update follows, so a launched
    // flow changes nothing in purchases.
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { launched += params }
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Every query gets the same purchases list, whatever product type its params ask for.
        purchaseQueries++
        listener.onQueryPurchasesResponse(ok, purchases)
    }
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // The token is recorded but the purchase stays in purchases, so later queries still return
        // it.
        consumed += params.purchaseToken
        listener.onConsumeResponse(ok, params.purchaseToken)
    }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // As with consume, the purchase itself is left unchanged, so its acknowledged state does
        // not change in later query results.
        acknowledged += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(ok)
    }
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = unsupported()
    override fun isFeatureSupported(feature: String): BillingResult = unsupported()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = unsupported()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = unsupported()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = unsupported()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unsupported()
    override fun createBillingProgramReportingDetailsAsync(p: BillingProgramReportingDetailsParams, l: BillingProgramReportingDetailsListener) = unsupported()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unsupported()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unsupported()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unsupported()
    override fun isBillingProgramAvailableAsync(program: Int, l: BillingProgramAvailabilityListener) = unsupported()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unsupported()
    override fun launchExternalLink(a: Activity, p: LaunchExternalLinkParams, l: LaunchExternalLinkResponseListener) = unsupported()

    // Declaring Nothing as the return type lets this one helper serve overrides that return Unit
    // and those that return BillingResult.
    private fun unsupported(): Nothing = throw UnsupportedOperationException()
}

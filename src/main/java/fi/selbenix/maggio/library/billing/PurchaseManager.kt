/*
 * Wraps a Play Billing client for one activity: it connects on construction, loads subscription
 * product details, starts purchases and restores them. Work that needs a connection is queued
 * until setup reports OK. Both new purchases and restores go through handlePurchases. It records
 * tokens in the user profile, acknowledges unacknowledged purchases, refreshes entitlements, and
 * passes the result to the paywall context and the caller. Call dispose to stop acknowledgements,
 * cancel the coroutines and end the billing connection.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import fi.selbenix.maggio.library.billing.operations.acknowledgePurchases
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * subscriptionOfferToken is the token of the product's first subscription offer, or null when it
 * has none.
 */
class InAppBillingProduct(val productDetails: ProductDetails, val subscriptionOfferToken: String?)

class PurchaseManagerFactory(private val subscriptionSkus: Array<String>) {
    fun create(activity: Activity, iapContext: PaywallIapContext): PurchaseManager =
        PurchaseManager(activity, subscriptionSkus.toList(), iapContext)
}

class PurchaseManager(
    private val activity: Activity,
    private val subscriptionSkus: List<String>,
    private val iapContext: PaywallIapContext,
) : PurchasesUpdatedListener {
    /**
     * Passing this as the listener routes purchase results to onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
    private val products = mutableMapOf<String, InAppBillingProduct>()
    /**
     * Blocks wait here until setup succeeds. If setup never reports OK, they stay queued and do
     * not run.
     */
    private val pendingWhenConnected = mutableListOf<() -> Unit>()
    private val disposeBag = CompositeDisposable()
    private val scope = MainScope()
    private var connected = false

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.warn("Billing not available: ${billingResult.responseCode}")
                    return
                }
                connected = true
                // The product query is asynchronous. A purchase made right after setup can find
                // products still empty, and purchase then returns false.
                queryProducts()
                // Iterates a copy, so a block that touches the queue cannot break the loop; the
                // queue is cleared only after every block has run.
                pendingWhenConnected.toList().forEach { it() }
                pendingWhenConnected.clear()
            }

            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
    }

    private fun whenConnected(block: () -> Unit) {
        if (connected) block() else pendingWhenConnected.add(block)
    }

    private fun queryProducts() {
        // With no SKUs, no query is made, products stays empty, and every purchase call returns
        // false.
        if (subscriptionSkus.isEmpty()) return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                subscriptionSkus.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                },
            )
            .build()
        billingClient.queryProductDetailsAsync(params) { result, detailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Details are keyed by productId, so a later query overwrites earlier entries for
                // the same product.
                detailsList.forEach { details ->
                    products[details.productId] = InAppBillingProduct(
                        details,
                        details.subscriptionOfferDetails?.firstOrNull()?.offerToken,
                    )
                }
            }
        }
    }

    /**
     * Returns false when the id is unknown or its details have not loaded yet; otherwise returns
     * what StartPurchase reports.
     */
    fun purchase(productId: String): Boolean {
        val product = products[productId] ?: return false
        return StartPurchase.startPurchase(billingClient, activity, product)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Cancellations, errors and a null list are only logged; no entitlements refresh follows.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.info("Purchase not completed: ${billingResult.responseCode}")
            return
        }
        // New purchases go through the same path as restores, but are not silent and have no
        // caller to notify.
        handlePurchases(purchases, silentRestore = false) { }
    }

    fun restorePurchases(silentRestore: Boolean, completion: (List<String>) -> Unit) {
        // Deferred until the billing connection is up, so a restore requested during setup is not
        // lost.
        whenConnected {
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Results are moved to the UI thread, so handlePurchases and the caller's
                    // completion run there.
                    activity.runOnUiThread { handlePurchases(purchases, silentRestore, completion) }
                } else {
                    // A failed query still completes, with an empty entitlement list.
                    activity.runOnUiThread { completion(emptyList()) }
                }
            }
        }
    }

    private fun handlePurchases(purchases: List<Purchase>, silentRestore: Boolean, completion: (List<String>) -> Unit) {
        // Only purchases in the PURCHASED state count; pending ones are neither recorded nor
        // acknowledged.
        val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        purchased.forEach { purchase ->
            purchase.products.forEach { UserProfilePurchasedProductsGateway.addPurchase(it, purchase.purchaseToken) }
        }
        val unacknowledged = purchased.filter { !it.isAcknowledged }
        if (unacknowledged.isNotEmpty()) {
            // The subscription is kept in disposeBag, so dispose stops an acknowledgement that is
            // still running.
            disposeBag.add(
                acknowledgePurchases(billingClient, unacknowledged).subscribe(
                    { Log.info("Acknowledged ${unacknowledged.size} purchases") },
                    { Log.warn("Acknowledging purchases failed: $it") },
                ),
            )
        }
        // This runs even when nothing was purchased. refreshJwt suspends for a full entitlements
        // refresh. When Provider.async or its entitlementsProvider is null, the paywall context
        // and the completion both receive an empty list.
        scope.launch {
            val entitlementsProvider = Provider.async?.entitlementsProvider
            entitlementsProvider?.refreshJwt()
            val entitlements = entitlementsProvider?.entitlements ?: emptyList()
            iapContext.onEntitlementsRestored(entitlements, silentRestore)
            completion(entitlements)
        }
    }

    fun dispose() {
        disposeBag.dispose()
        scope.cancel()
        billingClient.endConnection()
    }
}

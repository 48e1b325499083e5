// Stand-in for Google Play Billing (not served; needs the Play Store). The store answers unpaid: it knows each
// product asked about, its purchase flow ends unpaid (USER_CANCELED), and it holds no purchase unless a test
// adds one with BillingClient.StandInStore.setPurchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class ProductDetails(val productId: String, productType: String) {
    class OfferDetails(val offerToken: String)
    val subscriptionOfferDetails = if (productType == BillingClient.ProductType.SUBS) listOf(OfferDetails("offer-$productId")) else null
    val oneTimePurchaseOfferDetails = if (productType == BillingClient.ProductType.SUBS) null else OfferDetails("offer-$productId")
}

class Purchase(val products: List<String>, val purchaseToken: String, internal val type: String) {
    object PurchaseState { const val PURCHASED = 1 }
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, list: MutableList<ProductDetails>) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, list: MutableList<Purchase>) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }
interface BillingClientStateListener { fun onBillingSetupFinished(result: BillingResult); fun onBillingServiceDisconnected() }

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder(private var id: String = "", private var type: String = "") {
            fun setProductId(v: String) = apply { id = v }
            fun setProductType(v: String) = apply { type = v }
            fun build() = Product(id, type)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder(private var list: List<Product> = emptyList()) {
        fun setProductList(v: List<Product>) = apply { list = v }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams(val productType: String) {
    class Builder(private var type: String = "") {
        fun setProductType(v: String) = apply { type = v }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder(private var token: String = "") {
        fun setPurchaseToken(v: String) = apply { token = v }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val oldPurchaseToken: String?) {
    class ProductDetailsParams(val productDetails: ProductDetails?, val offerToken: String?) {
        class Builder(private var details: ProductDetails? = null, private var token: String? = null) {
            fun setProductDetails(v: ProductDetails) = apply { details = v }
            fun setOfferToken(v: String) = apply { token = v }
            fun build() = ProductDetailsParams(details, token)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class SubscriptionUpdateParams(val oldPurchaseToken: String?) {
        class Builder(private var token: String? = null) {
            fun setOldPurchaseToken(v: String) = apply { token = v }
            fun build() = SubscriptionUpdateParams(token)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder(private var list: List<ProductDetailsParams> = emptyList(), private var old: String? = null) {
        fun setProductDetailsParamsList(v: List<ProductDetailsParams>) = apply { list = v }
        fun setSubscriptionUpdateParams(v: SubscriptionUpdateParams) = apply { old = v.oldPurchaseToken }
        fun build() = BillingFlowParams(list, old)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1; const val SERVICE_UNAVAILABLE = 2; const val DEVELOPER_ERROR = 5; const val ITEM_NOT_OWNED = 8 }
    object ProductType { const val INAPP = "inapp"; const val SUBS = "subs" }

    object StandInStore {
        internal val purchases = mutableListOf<Purchase>()
        @JvmStatic @Synchronized
        fun setPurchase(productId: String, purchaseToken: String, productType: String = ProductType.SUBS) {
            purchases.add(Purchase(listOf(productId), purchaseToken, productType))
        }
        @JvmStatic @Synchronized
        fun clear() = purchases.clear()
    }

    class Builder(private var listener: PurchasesUpdatedListener? = null) {
        fun setListener(v: PurchasesUpdatedListener) = apply { listener = v }
        fun enablePendingPurchases() = this
        /**
         * A missing listener fails here with a NullPointerException, where the Play Billing
         * library's build throws IllegalArgumentException.
         */
        fun build() = BillingClient(listener!!)
    }

    private val main = Handler(Looper.getMainLooper())
    private var ready = false
    private fun result() = BillingResult(if (ready) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE)

    fun startConnection(l: BillingClientStateListener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the
        // Play library, whose setup fails when the Play Store's billing service is unavailable.
        ready = true
        main.post { l.onBillingSetupFinished(result()) }
    }

    fun endConnection() { ready = false }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
        val r = result()
        // Every product asked about gets details, with no title or price, whether or not such a
        // product exists; the Play library returns only products set up for the app.
        val list = if (ready) params.productList.map { ProductDetails(it.productId, it.productType) } else emptyList()
        main.post { l.onProductDetailsResponse(r, list.toMutableList()) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) {
        val r = result()
        val list = if (ready) synchronized(StandInStore) { StandInStore.purchases.filter { it.type == params.productType } } else emptyList()
        main.post { l.onQueryPurchasesResponse(r, list.toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!ready) return result()
        if (params.productDetailsParamsList.none { it.productDetails != null }) return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
        // No purchase screen is shown: the listener always hears USER_CANCELED with no purchases,
        // while the call itself answers OK.
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return result()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        val p = synchronized(StandInStore) { StandInStore.purchases.firstOrNull { it.purchaseToken == params.purchaseToken } }
        // The stored purchase is marked acknowledged in place, even when not connected; in the
        // Play library a Purchase is a fixed snapshot and a fresh query shows the change.
        p?.isAcknowledged = true
        val code = if (!ready) BillingResponseCode.SERVICE_UNAVAILABLE else if (p == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK
        main.post { l.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    companion object { @JvmStatic fun newBuilder(context: Context) = Builder() }
}

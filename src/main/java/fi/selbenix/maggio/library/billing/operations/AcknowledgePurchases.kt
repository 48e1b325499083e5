/*
 * Turns the billing client's callback-based purchase acknowledgement into Single results. Each
 * purchase maps to a Single that carries the BillingResult. A list of purchases becomes one
 * Single<Unit> by zipping the per-purchase Singles together.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> {
    return Single.create { emitter: SingleEmitter<BillingResult> ->
        val token = purchase.purchaseToken

        val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(token)
            .build()

        // Success depends only on the response code. OK emits the result itself. Any other code
        // becomes an Exception whose message holds the numeric code, so callers see a failure
        // rather than a non-OK result.
        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                emitter.onSuccessIfNotDisposed(billingResult)
            } else {
                emitter.onErrorIfNotDisposed(Exception("response code: ${billingResult.responseCode}"))
            }
        }
    }
}

fun acknowledgePurchases(billingClient: BillingClient, purchases: List<Purchase>): Single<Unit> {
    return purchases
        .map {
            acknowledgePurchase(billingClient, it)
        }.let {
            // The zipper ignores the per-purchase BillingResults and yields Unit, so the combined
            // Single tells only that the zipped acknowledgements succeeded.
            Single.zip(it) { }
        }
}

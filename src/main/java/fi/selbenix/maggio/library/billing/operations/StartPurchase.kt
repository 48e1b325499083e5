/*
 * Launches the Play billing flow for an InAppBillingProduct, either as a fresh purchase or as a
 * replacement of an existing subscription. Both methods build one ProductDetailsParams from the
 * product's details and offer token, wrap it in a one-element list inside BillingFlowParams, and
 * call launchBillingFlow with the given activity. They report only whether the launch returned OK.
 * The purchase outcome itself arrives through the client's purchases-updated listener, not through
 * these return values.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import fi.selbenix.maggio.library.billing.InAppBillingProduct

internal object StartPurchase {
    @JvmStatic
    fun startPurchase(
        billingClient: BillingClient,
        activity: Activity,
        product: InAppBillingProduct
    ): Boolean {
        val productDetailsParams = ProductDetailsParams.newBuilder()

        // One object per product, optional subscription tokens
        productDetailsParams.setProductDetails(product.productDetails)
        // The one-time offer token is set first and the subscription token after it. When a
        // product has both, the later setOfferToken call replaces the earlier value, so the
        // subscription token wins.
        product.productDetails.oneTimePurchaseOfferDetails?.let {
            productDetailsParams.setOfferToken(it.offerToken)
        }
        product.subscriptionOfferToken?.let {
            productDetailsParams.setOfferToken(it)
        }
        val productDetailsParamsList = listOf(productDetailsParams.build())
        val billingFlowParams = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        val billingResult = billingClient.launchBillingFlow(
            activity, billingFlowParams
        )

        // True means only that the flow was launched. Any non-OK code gives false, and the code
        // itself is dropped.
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

    @JvmStatic
    fun startSubscriptionUpdate(
        billingClient: BillingClient,
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String
    ): Boolean {
        val builder = BillingFlowParams
            .newBuilder()

        val productDetailsParams = ProductDetailsParams.newBuilder()

        productDetailsParams.setProductDetails(newProduct.productDetails)
        newProduct.productDetails.oneTimePurchaseOfferDetails?.let {
            productDetailsParams.setOfferToken(it.offerToken)
        }

        // Same token order as in startPurchase: a subscription offer token replaces a one-time
        // offer token set just above.
        newProduct.subscriptionOfferToken?.let {
            productDetailsParams.setOfferToken(it)
        }

        val productDetailsParamsList = listOf(productDetailsParams.build())
        builder.setProductDetailsParamsList(productDetailsParamsList)

        // The new purchase replaces the subscription identified by the old purchase token
        val oldSubToken = oldPurchaseToken
        // The old purchase token tells the billing flow which current subscription the new product
        // replaces. No replacement mode is set on the update params here.
        val billingResult = billingClient.launchBillingFlow(
            activity,
            builder
                .setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldSubToken)
                        .build()
                )
                .build()
        )

        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

}

// Stand-in for the Play Billing library (1.x-style API), written from this app's calls only.
// Billing is a Google Play service that cannot be had here, so this client talks to no store:
// it connects at once (OK) and answers "unpaid" (no purchases, no products) until a test adds
// products or completes purchases through BillingStandIn. launchBillingFlow only records the
// launch; nothing in the app can complete a purchase. Callbacks run synchronously on the caller's thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(
    internal val context: Context,
    internal val listener: PurchasesUpdatedListener?
) {
    companion object {
        fun newBuilder(context: Context): Builder = Builder(context)
    }

    /** Response codes. */
    object BillingResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    /** Product types. */
    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient {
            val client = BillingClient(context, listener)
            BillingStandIn.register(client)
            return client
        }
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: MutableList<Purchase>)

    var isReady: Boolean = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    /** Every feature (e.g. "subscriptions") is reported as supported. */
    fun isFeatureSupported(feature: String): Int =
        if (isReady) BillingResponse.OK else BillingResponse.SERVICE_DISCONNECTED

    /** The purchases of this type recorded by BillingStandIn.completePurchase (a fresh list). */
    fun queryPurchases(skuType: String): PurchasesResult =
        if (isReady) PurchasesResult(BillingResponse.OK, BillingStandIn.ownedPurchases(skuType))
        else PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, mutableListOf())

    /** The products added by BillingStandIn.addProduct that match the params' skus and type. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (isReady) {
            listener.onSkuDetailsResponse(BillingResponse.OK, BillingStandIn.products(params.skusList, params.skuType))
        } else {
            listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, mutableListOf())
        }
    }

    /** Records that a purchase flow was launched and does nothing else: no purchase is made. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        if (!isReady) return BillingResponse.SERVICE_DISCONNECTED
        BillingStandIn.recordLaunch(params.skuDetails.sku)
        return BillingResponse.OK
    }

    /**
     * Removes an owned in-app purchase with this token. Subscriptions are not consumable
     * (DEVELOPER_ERROR); an unknown token answers ITEM_NOT_OWNED.
     */
    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        val code = if (isReady) BillingStandIn.consume(purchaseToken) else BillingResponse.SERVICE_DISCONNECTED
        listener.onConsumeResponse(code, purchaseToken)
    }
}

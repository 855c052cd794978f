// Stand-in for the Play Billing library: the test-facing side of the stand-in store. Not part
// of the real library; nothing in the app calls it. A test adds products, completes purchases
// (which notifies the clients' PurchasesUpdatedListeners synchronously on the calling thread)
// and calls reset() between tests.
package com.android.billingclient.api

import android.app.Activity
import org.json.JSONObject

object BillingStandIn {
    private val products = LinkedHashMap<String, SkuDetails>()
    private val purchases = ArrayList<Purchase>()
    private val clients = ArrayList<BillingClient>()
    private val launched = ArrayList<String>()
    private val consumed = ArrayList<String>()
    private var nextToken = 1

    /** Makes a product that querySkuDetailsAsync lists (type: BillingClient.SkuType.INAPP or SUBS). */
    @JvmStatic
    @Synchronized
    fun addProduct(sku: String, type: String, title: String, price: String, description: String): SkuDetails {
        val details = SkuDetails(sku, type, title, price, description)
        products[sku] = details
        return details
    }

    /**
     * Records a purchase of [sku] (type taken from an added product, else INAPP; a previous
     * unconsumed purchase of the same sku is replaced), so queryPurchases returns it, then calls
     * onPurchasesUpdated(OK, [purchase]) on every client built since reset() whose context is
     * not a destroyed Activity. Returns the purchase.
     */
    @JvmStatic
    fun completePurchase(sku: String): Purchase {
        val purchase: Purchase
        val targets: List<BillingClient>
        synchronized(this) {
            val type = products[sku]?.type ?: BillingClient.SkuType.INAPP
            val token = "standin-token-${nextToken++}-$sku"
            val json = JSONObject()
                .put("productId", sku)
                .put("type", type)
                .put("purchaseToken", token)
                .put("purchaseTime", System.currentTimeMillis())
                .toString()
            purchase = Purchase(sku, type, token, json, "standin-signature")
            purchases.removeAll { it.sku == sku }
            purchases.add(purchase)
            targets = clients.filter { (it.context as? Activity)?.isDestroyed != true }
        }
        for (client in targets) {
            client.listener?.onPurchasesUpdated(BillingClient.BillingResponse.OK, mutableListOf(purchase))
        }
        return purchase
    }

    /** Skus of the purchase flows launched through launchBillingFlow, oldest first. */
    @JvmStatic
    val launchedFlows: List<String>
        @Synchronized get() = ArrayList(launched)

    /** Tokens consumed through consumeAsync, oldest first. */
    @JvmStatic
    val consumedTokens: List<String>
        @Synchronized get() = ArrayList(consumed)

    /** Forgets products, purchases, clients, launches and consumptions. */
    @JvmStatic
    @Synchronized
    fun reset() {
        products.clear()
        purchases.clear()
        clients.clear()
        launched.clear()
        consumed.clear()
        nextToken = 1
    }

    @Synchronized
    internal fun register(client: BillingClient) {
        clients.add(client)
    }

    @Synchronized
    internal fun ownedPurchases(type: String): MutableList<Purchase> =
        purchases.filterTo(ArrayList()) { it.type == type }

    @Synchronized
    internal fun products(skus: List<String>, type: String): MutableList<SkuDetails> =
        products.values.filterTo(ArrayList()) { it.sku in skus && it.type == type }

    @Synchronized
    internal fun recordLaunch(sku: String) {
        launched.add(sku)
    }

    @Synchronized
    internal fun consume(token: String): Int {
        val purchase = purchases.firstOrNull { it.purchaseToken == token }
            ?: return BillingClient.BillingResponse.ITEM_NOT_OWNED
        if (purchase.type != BillingClient.SkuType.INAPP) return BillingClient.BillingResponse.DEVELOPER_ERROR
        purchases.remove(purchase)
        consumed.add(token)
        return BillingClient.BillingResponse.OK
    }
}

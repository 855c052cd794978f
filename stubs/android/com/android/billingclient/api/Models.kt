// Stand-in for the Play Billing library (1.x-style API): the value classes the app reads
// (Purchase, SkuDetails) and the params it builds (SkuDetailsParams, BillingFlowParams).
// See BillingClient.kt for what the stand-in does.
package com.android.billingclient.api

/**
 * Unlike the library's Purchase, which is built from its JSON text and signature and reads sku and
 * token from that JSON, this one takes each field apart, so originalJson need not agree with them.
 */
class Purchase(
    val sku: String,
    val type: String,
    val purchaseToken: String,
    val originalJson: String,
    val signature: String
) {
    override fun toString(): String = "Purchase(stand-in): $originalJson"
}

/**
 * Unlike the library's SkuDetails, which is built from its JSON text, this one takes its fields
 * directly and keeps no JSON.
 */
class SkuDetails(
    val sku: String,
    val type: String,
    val title: String,
    val price: String,
    val description: String
) {
    override fun toString(): String =
        "SkuDetails(stand-in): sku=$sku, type=$type, title=$title, price=$price, description=$description"
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    companion object {
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String = BillingClient.SkuType.INAPP

        fun setSkusList(skusList: List<String>): Builder {
            skus = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    companion object {
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build(): BillingFlowParams =
            BillingFlowParams(skuDetails ?: throw IllegalStateException("setSkuDetails was not called"))
    }
}

/*
 * Sells a subscription through the Play Billing client and reacts to completed purchases. onCreate
 * builds the client, and once its connection reports OK the SKUs in skuList are queried as
 * subscriptions and bound to a PurchaseAdapter whose click callback launches the billing flow. The
 * client reports the outcome to onPurchasesUpdated, which consumes purchases, stores a
 * paidSubscription flag and sends the name and email fields through APICalls. onStart relies on
 * preferenceProvider, which onCreate must assign first.
 */
package com.TelmeZo.app

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class ExclusiveContentActivity: AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Assigned in setupBillingClient during onCreate, and every later billing call depends on that
     * assignment.
     */
    private lateinit var billingClient : BillingClient
    /**
     * The query asks only for these SKUs, so the adapter lists at most the details returned for
     * them.
     */
    private val skuList = listOf("mainsub1")

    private lateinit var APICall: APICalls
    private lateinit var preferenceProvider: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.exclusive_content_activity)
        // The layout manager is set now, but the adapter only arrives later, from the asynchronous
        // SKU query.
        findViewById<RecyclerView>(R.id.products).layoutManager = LinearLayoutManager(this)

        setupBillingClient()
        APICall = APICalls(this)
        preferenceProvider = PreferenceProvider(this)
    }

    override fun onStart(){
        super.onStart()

        // getStrDef prefers a stored value under the key and falls back to the top-level default
        // when none is stored.
        findViewById<TextView>(R.id.exContentTitleView).text = preferenceProvider.getStrDef("exContentTitle", exContentTitle)
        // If the layout lacks this view, findViewById returns null and the safe call skips the
        // assignment.
        findViewById<TextView>(R.id.exContentBlurb)?.text = preferenceProvider.getStrDef("subscriptionBlurb", subscriptionBlurb)
    }

    private fun setupBillingClient() {
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(this)
            .build()
        // The connection is asynchronous, so products load only from the OK callback; after a
        // failed setup or a disconnect the list stays empty, because no retry is made.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode ==BillingClient.BillingResponse.OK) {
                    println("BILLING | startConnection | RESULT OK")
                    onLoadProductsClicked()
                } else {
                    println("BILLING | startConnection | RESULT: $billingResponseCode")
                }
            }
            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }

    fun onLoadProductsClicked() {
        // Public and guarded by isReady, so calling it before the connection completes only logs.
        if (billingClient.isReady) {
            val params = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build()

            // On any non-OK code nothing is bound, leaving the product list without an adapter.
            billingClient.querySkuDetailsAsync(params) { responseCode: Int, skuDetailsList: MutableList<SkuDetails> ->
                if (responseCode == BillingClient.BillingResponse.OK) {
                    println("querySkuDetailsAsync, responseCode: $responseCode")
                    initProductAdapter(skuDetailsList)
                }
                else {
                    println("Can't querySkuDetailsAsync, responseCode: $responseCode")
                }
            }
        }
        else {
            println("Billing Client not ready...")
        }
    }

    private fun initProductAdapter(skuDetailsList: List<SkuDetails>) {

        println(skuDetailsList.toString())

        // The callback receives the tapped SkuDetails as it, and this refers to the activity,
        // which launchBillingFlow needs as its host.
        val productAdapter = PurchaseAdapter(skuDetailsList, this) {
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(it)
                .build()
            billingClient.launchBillingFlow(this, billingFlowParams)
        }
        findViewById<RecyclerView>(R.id.products).adapter = productAdapter
    }

    /**
     * Consumption and clearHistory run before the response code is checked, so they also run on
     * cancelled or failed flows. Only OK sets the paid flag and posts the tip-jar record with
     * productID and the current name and email text.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {

        allowMultiplePurchases(purchases)
        clearHistory()

        println(purchases.toString())

        if (responseCode == BillingClient.BillingResponse.OK) {
            preferenceProvider.putBool("paidSubscription", true)
            APICall.postATipjar(productID,findViewById<EditText>(R.id.name).text.toString(), "Subscription",findViewById<EditText>(R.id.email).text.toString())
            if(findViewById<EditText>(R.id.email).text!=null)
            // The empty callback means the sign-up result is not acted on.
            APICall.emailSignUp(findViewById<EditText>(R.id.email).text.toString()){}
        }
    }

    // Consumes the first purchase so the product can be bought again
    private fun allowMultiplePurchases(purchases: MutableList<Purchase>?) {
        // Consumption results are only logged; neither outcome changes state.
        val acknowledgePurchaseResponseListener = ConsumeResponseListener { responseCode: Int, purchaseToken: String? ->
            if (responseCode == BillingClient.BillingResponse.OK &&
                purchaseToken != null) {
                println("AllowMultiplePurchases success, responseCode: $responseCode")
            }
            else {
                println("Can't allowMultiplePurchases, responseCode: $responseCode")
            }
        }

        // A null list skips consumption; otherwise only the first purchase's token is consumed.
        purchases?.first()?.let { purchase ->
            billingClient.consumeAsync(purchase.purchaseToken, acknowledgePurchaseResponseListener)
        }
    }

    // Consumes every owned in-app purchase
    private fun clearHistory() {
        // Only INAPP purchases are looked up, so SUBS purchases are not returned here.
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        // Each consumeAsync reports separately, logging the token on success or the code on
        // failure.
        purchasesResult.purchasesList.forEach { purchase ->
            billingClient.consumeAsync(purchase.purchaseToken) { responseCode: Int, purchaseToken: String? ->
                if (responseCode == BillingClient.BillingResponse.OK && purchaseToken != null) {
                    println("onPurchases Updated consumeAsync, purchases token removed: $purchaseToken")
                } else {
                    println("onPurchases some troubles happened: $responseCode")
                }
            }
        }
    }

}

/*
 * Connects to billing once the activity is created and asks for the three tip products only after
 * the connection reports OK. It then lists them through PurchaseAdapter, and a tap launches that
 * product's billing flow. The result comes back to onPurchasesUpdated because this activity is the
 * client's listener. There the name, email and message fields are read as they stand at that
 * moment.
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
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The tip jar: the tip text, name, email and message inputs, and the tip products billing offers,
 * one button each. A completed tip is posted with the inputs and consumed, so it can be given again.
 */
class TipjarActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Kept in the companion so the product ids are fixed for every instance; billing returns
     * details only for ids that exist as in-app products.
     */
    companion object {
        // In-app products asked for from billing
        val tipSkus = listOf("tip_small", "tip_medium", "tip_large")
    }

    /**
     * Built in setupBillingClient from onCreate; being lateinit, any use before onCreate throws.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var APICall: APICalls
    private lateinit var preferenceProvider: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tipjar)

        // Made before billing starts, since onPurchasesUpdated posts each tip through it.
        APICall = APICalls(this)
        preferenceProvider = PreferenceProvider(this)

        // LiveFragment stores "tipjarText" from the account; until then the built-in blurb shows.
        findViewById<TextView>(R.id.tipjarTextView).text = preferenceProvider.getStrDef("tipjarText", tipjarBlurbtext)
        findViewById<TextView>(R.id.tipjarSubscriptionBlurbView).text = tipjarSubscriptionBlurb
        // Only the layout manager is set here; the adapter comes once products load, so the list
        // stays empty until billing answers.
        findViewById<RecyclerView>(R.id.tipProducts).layoutManager = LinearLayoutManager(this)

        // Runs last, after the views it fills are in place.
        setupBillingClient()
    }

    private fun setupBillingClient() {
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                // Products are asked for only on an OK setup; any other code is logged and the
                // list stays empty.
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    loadProducts()
                } else {
                    println("BILLING | startConnection | RESULT: $billingResponseCode")
                }
            }

            // Only logged; products already listed stay on screen.
            override fun onBillingServiceDisconnected() {
                println("BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }

    private fun loadProducts() {
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(tipSkus)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        // The reply carries the details of whichever of tipSkus billing knows.
        billingClient.querySkuDetailsAsync(params) { responseCode: Int, skuDetailsList: MutableList<SkuDetails> ->
            if (responseCode == BillingClient.BillingResponse.OK) {
                // showProducts sets a view's adapter, so it is posted to the UI thread.
                runOnUiThread { showProducts(skuDetailsList) }
            } else {
                println("Can't querySkuDetailsAsync, responseCode: $responseCode")
            }
        }
    }

    // Each product shows as its price; a tap starts its purchase.
    private fun showProducts(skuDetailsList: List<SkuDetails>) {
        val productAdapter = PurchaseAdapter(skuDetailsList, this) {
            // The tapped product's SkuDetails builds the flow; its outcome arrives in
            // onPurchasesUpdated, not here.
            val billingFlowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(it)
                .build()
            billingClient.launchBillingFlow(this, billingFlowParams)
        }
        findViewById<RecyclerView>(R.id.tipProducts).adapter = productAdapter
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // A cancelled or failed flow, or a null list, posts nothing and consumes nothing.
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            println("Tip not completed, responseCode: $responseCode")
            return
        }
        // The fields are read when the purchase completes, not when the product was tapped, so
        // edits made meanwhile are sent; empty fields go as empty strings.
        val name = findViewById<EditText>(R.id.name).text.toString()
        val email = findViewById<EditText>(R.id.email).text.toString()
        val message = findViewById<EditText>(R.id.message).text.toString()

        for (purchase in purchases) {
            // The arguments go as sku, name, message, email, in that order; the post is made
            // before consumption and does not wait for it.
            APICall.postATipjar(purchase.sku, name, message, email)
            // The consume result is only logged.
            billingClient.consumeAsync(purchase.purchaseToken) { consumeCode: Int, purchaseToken: String? ->
                println("Tip consumed, responseCode: $consumeCode, token: $purchaseToken")
            }
        }
    }
}

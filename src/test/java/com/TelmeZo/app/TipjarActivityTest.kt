/*
 * Runs a full tip. The account's tip-jar text is shown on the tip screen, and a BillingStandIn
 * product is listed by its price. Pressing the product launches a flow for its id. A purchase
 * completed through BillingStandIn is then posted to the backend with the form's fields and
 * consumed by its token.
 */
package com.TelmeZo.app

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class TipjarActivityTest {
    @Before
    fun boot() {
        PhoneHost.boot()
        // Clears BillingStandIn's recorded products, launches and purchases before each test.
        BillingStandIn.reset()
    }

    @Test
    fun tipJarShowsAccountTextListsTipsAndPostsACompletedTip() {
        PhoneHost.backend.put("accounts", """[{"defaultShow":"S","defaultHost":"H","defaultShowDescription":"D",
            "defaultShowArtworkUrl":"{base}img/d.png","tipjarText":"Tip the DJs","shoutboxText":"","exContentTitle":"",
            "subscriptionBlurb":"","subscriptionHeadline":""}]""")
        BillingStandIn.addProduct("tip_medium", INAPP, "Medium tip", "£3.00", "A round")
        val main = startApp()
        val prefs = PreferenceProvider(main)
        // Waits until the account text has been stored in the preferences before opening the jar.
        assertTrue(PhoneHost.runUntil { prefs.getString("tipjarText") != "" })
        main.findViewById<View>(R.id.tipjarbutton).performClick()
        val jar = startedBy(main, TipjarActivity::class.java)
        assertEquals("Tip the DJs", jar.textOf(R.id.tipjarTextView))
        val product = jar.findViewById<RecyclerView>(R.id.tipProducts).rowAt(0)
        // Each product row is itself a TextView holding the price.
        assertEquals("£3.00", (product as android.widget.TextView).text.toString())
        jar.findViewById<EditText>(R.id.name).setText("Ash")
        jar.findViewById<EditText>(R.id.message).setText("For the night show")
        jar.findViewById<EditText>(R.id.email).setText("ash@mail.example")
        product.performClick()
        assertEquals(listOf("tip_medium"), BillingStandIn.launchedFlows)
        val purchase = BillingStandIn.completePurchase("tip_medium")
        val tip = PhoneHost.backend.awaitPosts("iaps").single()
        // The posted JSON is checked piece by piece, each piece having a space on either side of
        // its colon.
        for (part in listOf("\"iapId\" : \"tip_medium\"", "\"value\" : \"£3.00\"", "\"message\" : \"For the night show\"",
                "\"email\" : \"ash@mail.example\"", "\"name\" : \"Ash\"")) assertTrue(tip, tip.contains(part))
        assertEquals(listOf(purchase.purchaseToken), BillingStandIn.consumedTokens)
    }
}

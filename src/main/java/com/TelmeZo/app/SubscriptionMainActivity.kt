package com.TelmeZo.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The subscription page from More: its texts, whether "paidSubscription" is set, and a button to
 * ExclusiveContentActivity, where the subscription is bought.
 */
class SubscriptionMainActivity : AppCompatActivity() {

    private lateinit var preferenceProvider: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_main)

        preferenceProvider = PreferenceProvider(this)

        findViewById<Button>(R.id.subscribeButton).setOnClickListener {
            val intent = Intent(this, ExclusiveContentActivity::class.java)
            startActivity(intent)
        }
    }

    // Filled on every start, so the status is current after a purchase on the next screen.
    override fun onStart() {
        super.onStart()

        // LiveFragment stores the title and blurb from the account; the globals stand in until then.
        findViewById<TextView>(R.id.subscriptionTitleView).text = preferenceProvider.getStrDef("subscriptionTitle", subscriptionTitle)
        findViewById<TextView>(R.id.subscriptionSubTitleView).text = subscriptionSubTitle
        findViewById<TextView>(R.id.subscriptionBlurbView).text = preferenceProvider.getStrDef("subscriptionBlurb", subscriptionBlurb)
        findViewById<TextView>(R.id.subscriptionFineDetailsView).text = subscriptionFineDetails

        if (preferenceProvider.getBool("paidSubscription")) {
            findViewById<TextView>(R.id.subscriptionStatus).text = "You are subscribed"
        } else {
            findViewById<TextView>(R.id.subscriptionStatus).text = "Not subscribed"
        }
    }
}

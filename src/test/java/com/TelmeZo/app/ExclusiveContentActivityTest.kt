/*
 * Walks a locked episode through the subscription shop. Playing it opens ExclusiveContentActivity,
 * and buying the product through BillingStandIn sets the paidSubscription preference. The purchase
 * also posts to the backend's iaps and emailsignup endpoints, and playing again then streams the
 * subscription audio. The test keeps the ArchiveActivity controller so it can cycle that activity
 * after the purchase. It registers itself on EventBus only at that point and collects playback
 * states in states. The More tab's subscription page ends the run.
 */
package com.TelmeZo.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.BillingStandIn
import com.TelmeZo.app.player.PlaybackStatus
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ExclusiveContentActivityTest {
    @Before
    fun boot() {
        PhoneHost.boot()
        BillingStandIn.reset()
    }

    private val states = mutableListOf<String>()

    /**
     * EventBus calls this for each String posted once the test is registered; it must stay public
     * for EventBus to find it.
     */
    @Subscribe
    fun onStatus(status: String) { states += status }

    @Test
    fun lockedEpisodeLeadsToSubscriptionWhosePurchaseUnlocksIt() {
        val sub = SigDef().subID
        BillingStandIn.addProduct(sub, SUBS, "Monthly", "£4.99", "Support the station")
        // The one episode is exclusive, and its audio base is club, so its subscription file is
        // club-sub.wav.
        PhoneHost.backend.put("episodes", "[" + episodeJson("Members mix", "Club", "Dee", "TRUE", "club") + "]")
        PhoneHost.backend.put("accounts", """[{"defaultShow":"S","defaultHost":"H","defaultShowDescription":"D","defaultShowArtworkUrl":"",
            "tipjarText":"","shoutboxText":"","exContentTitle":"Members only","subscriptionBlurb":"Extended mixes","subscriptionHeadline":"Join"}]""")
        val main = startApp()
        val prefs = PreferenceProvider(main)
        // Waits for the archive and for the accounts texts that the shop's headings are checked
        // against below.
        assertTrue(PhoneHost.runUntil { archiveJSON.isNotEmpty() && prefs.getString("exContentTitle") != "" })
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.archive
        PhoneHost.run(100)
        main.findViewById<RecyclerView>(R.id.archive_menu).rowAt(0).performClick()
        // Kept as a controller, not only as the activity, so that its lifecycle can be driven
        // after the purchase.
        val shown = launchedBy(main, ArchiveActivity::class.java)
        val archive = shown.get()
        val play = { archive.findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).rowAt(0).findViewById<View>(R.id.playButton).performClick() }
        // The episode is locked, so play opens the shop instead of playing.
        play()
        val shop = startedBy(archive, ExclusiveContentActivity::class.java)
        assertEquals(listOf("Members only", "Extended mixes"), listOf(R.id.exContentTitleView, R.id.exContentBlurb).map { shop.textOf(it) })
        val product = shop.findViewById<RecyclerView>(R.id.products).rowAt(0) as TextView
        assertEquals("£4.99", product.text.toString())
        shop.findViewById<EditText>(R.id.name).setText("Lou")
        shop.findViewById<EditText>(R.id.email).setText("lou@mail.example")
        product.performClick()
        assertEquals(listOf(sub), BillingStandIn.launchedFlows)
        // Launching the flow alone leaves the user unsubscribed; only the completed purchase below
        // sets the flag.
        assertFalse(prefs.getBool("paidSubscription"))
        BillingStandIn.completePurchase(sub)
        assertTrue(prefs.getBool("paidSubscription"))
        val iap = PhoneHost.backend.awaitPosts("iaps").single()
        assertTrue(iap, listOf("\"message\" : \"Subscription\"", "\"name\" : \"Lou\"").all { iap.contains(it) })
        assertTrue(PhoneHost.backend.awaitPosts("emailsignup").single().contains("lou@mail.example"))
        // Takes the archive screen through a full restart, as when the user returns from the shop,
        // before playing again.
        shown.pause().stop().restart().start().resume()
        // Registered only now, so states holds just the statuses of the second play.
        EventBus.getDefault().register(this)
        play()
        assertTrue(PhoneHost.runUntil { PlaybackStatus.PLAYING in states })
        // With the subscription active, play picks the episode's subscription audio rather than
        // its free one.
        assertTrue(nowPlayingURL.endsWith("/audio/club-sub.wav"))
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.more
        PhoneHost.run(100)
        main.findViewById<RecyclerView>(R.id.recyclerView_MoreMain).rowAt(0).performClick()
        assertEquals("You are subscribed", startedBy(main, SubscriptionMainActivity::class.java).textOf(R.id.subscriptionStatus))
    }
}

/*
 * Checks the More tab. It lists the links fetched at start and opens a link's URL through a view
 * intent. The entry with an empty URL goes to the subscription page, which reports no
 * subscription.
 */
package com.TelmeZo.app

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class MoreFragmentTest {
    @Before
    fun boot() {
        PhoneHost.boot()
    }

    @Test
    fun moreListsLinksOpensThemAndTheSubscriptionPage() {
        // The second link has an empty linkUrl, so tapping it opens SubscriptionMainActivity
        // instead of a web page.
        PhoneHost.backend.put("links", """[{"name":"Gig list","linkUrl":"https://gigs.example/list","imageUrl":"{base}img/g.png"},
            {"name":"Your Subscription","linkUrl":"","imageUrl":"{base}img/s.png"}]""")
        val main = startApp()
        // Both links must be fetched before the tab opens.
        assertTrue(PhoneHost.runUntil { moreJSON.size == 2 })
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.more
        PhoneHost.run(100)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_MoreMain)
        assertEquals(listOf("Gig list", "Your Subscription"), (0..1).map { list.rowAt(it).textOf(R.id.moreText) })
        list.rowAt(0).performClick()
        val link = shadowOf(main).nextStartedActivity
        // The first row goes to the system as an ACTION_VIEW intent carrying its URL.
        assertEquals(Intent.ACTION_VIEW to "https://gigs.example/list", link.action to link.dataString)
        list.rowAt(1).performClick()
        val page = startedBy(main, SubscriptionMainActivity::class.java)
        // The page's headings come from the shared subscriptionSubTitle and
        // subscriptionFineDetails values. With no purchase, its status reads Not subscribed.
        assertEquals(listOf(subscriptionSubTitle, subscriptionFineDetails, "Not subscribed"),
            listOf(R.id.subscriptionSubTitleView, R.id.subscriptionFineDetailsView, R.id.subscriptionStatus).map { page.textOf(it) })
    }
}

/*
 * Opens each kind of news item. An exclusive item leads to the shop, and a link item shows its
 * texts, cues its YouTube video and opens its link. Download and email items post the typed
 * address to the backend and show the result. item() builds the JSON for one item, splicing the
 * call-to-action fields in raw before the closing brace. The final part serves a 422 on signup to
 * check the error text and that the submit button stays available.
 */
package com.TelmeZo.app

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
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
class NewsDetailActivityTest {
    @Before
    fun boot() {
        PhoneHost.boot()
    }

    /**
     * cta must be bare JSON fields without braces; hasCTA is always true here.
     */
    private fun item(title: String, exclusive: Boolean, cta: String) = """{"title":"$title","displayDate":"On $title",
        "bodyText":"All about $title","imageUrl":"{base}img/n.png","hasCTA":true,"exclusive":$exclusive,$cta}"""

    @Test
    fun newsItemsOpenWithTextsLinkVideoAndEmailCallsOrGoToExclusive() {
        // Items served as Watch, Mix, Join, Members show reversed, so rows 0 to 3 are Members,
        // Join, Mix and Watch.
        PhoneHost.backend.put("news", "[" + listOf(
            item("Watch", false, """"ctaType":"link","callToActionName":"Tickets","callToActionUrl":"https://tickets.example/a","videoUrl":"https://youtu.be/vid42""""),
            item("Mix", false, """"ctaType":"download","download":"mix-7","downloadText":"Mix seven""""),
            item("Join", false, """"ctaType":"email""""),
            item("Members", true, """"ctaType":"email"""")).joinToString(",") + "]")
        val main = startApp()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_Newsfeed)
        assertTrue(PhoneHost.runUntil { list.adapter?.itemCount == 4 })
        fun open(row: Int) = list.rowAt(row).performClick().let { startedBy(main, NewsDetailActivity::class.java) }
        // Row 0 is exclusive, so it opens the shop rather than the detail page.
        list.rowAt(0).performClick()
        startedBy(main, ExclusiveContentActivity::class.java)
        val watch = open(3)
        assertEquals(listOf("Watch", "On Watch", "All about Watch"),
            listOf(R.id.Detailheadline, R.id.newsDetailDate, R.id.Detailblurb).map { watch.textOf(it) })
        // The cued id is the path of the short YouTube link given in videoUrl.
        assertEquals("vid42", watch.findViewById<YouTubePlayerView>(R.id.third_party_player_view).cuedVideoId)
        watch.findViewById<View>(R.id.CTAButton).performClick()
        assertEquals("https://tickets.example/a", shadowOf(watch).nextStartedActivity.dataString)
        // Row 2 is the download item and row 1 the email item; each must post exactly one request
        // holding the typed address.
        for ((row, endpoint, done) in listOf(Triple(2, "download", "Success, check your emails for the download link"),
                Triple(1, "emailsignup", "Success, thanks for joining our mailing list"))) {
            val page = open(row)
            page.findViewById<EditText>(R.id.emailInput).setText("$endpoint@mail.example")
            page.findViewById<View>(R.id.submitButton).performClick()
            assertTrue(PhoneHost.runUntil { page.textOf(R.id.resultText) == done })
            assertTrue(PhoneHost.backend.posts(endpoint).single().contains("\"email\" : \"$endpoint@mail.example\""))
        }
        // The download post also carries the item's download and downloadText values, spaced
        // exactly as the app writes them.
        assertTrue(PhoneHost.backend.posts("download").single().contains("\"download\" : \"mix-7\"  , \"downloadText\" : \"Mix seven\""))
        // The signup endpoint now refuses, so a new submit must show the error message.
        PhoneHost.backend.reply("emailsignup", """{"email":"invalid"}""", 422)
        val again = open(1)
        again.findViewById<View>(R.id.submitButton).performClick()
        assertTrue(PhoneHost.runUntil { again.textOf(R.id.resultText) == "Something went wrong, please try again" })
        // After a failure the button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.submitButton).visibility)
    }
}

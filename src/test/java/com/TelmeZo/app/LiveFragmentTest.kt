/*
 * Tests the Live tab: which schedule slot shows as now playing, the news list and its padlocks,
 * starting the live stream, and how the current time is keyed. The helpers build a Schedule slot
 * for this moment, keyed by the default zone's weekday and London's hour. They also build an
 * Accounts row whose show and host are used between shows, plus readers for views and for the last
 * posted notification. bootWith() serves one account and the given slots before launch, and
 * pullToRefresh() fires the refresh listener as a finished pull would.
 */
package com.TelmeZo.app

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.TelmeZo.app.player.PlaybackStatus
import com.TelmeZo.app.player.RadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.host.PhoneHost
import java.util.Calendar
import java.util.TimeZone

// Helpers of this job group: a schedule slot for now (day of the default zone, London hour, as LiveFragment keys it),
// an account, views and the notification.
internal fun slot(show: String, host: String, sub: String?, video: String? = null, hour: Int = londonHour()) = Schedule(
    Calendar.getInstance().get(Calendar.DAY_OF_WEEK), hour, "Today", "now", host, "{base}img/h.png",
    "{base}img/$show.png", "About $host", "About $show", show, "TRUE", video, sub)
/**
 * Gives London's hour, 0 to 23, whatever the default zone is. Slots for other hours are built from
 * it, so 23 plus 1 wraps to 0 with % 24.
 */
internal fun londonHour() = Calendar.getInstance(TimeZone.getTimeZone("Europe/London")).get(Calendar.HOUR_OF_DAY)
/**
 * The show and host given here are the stored defaults, shown when no single slot is on now.
 */
internal fun account(show: String, host: String) =
    Accounts("2.50", "Head", "Blurb", "Tag", "{base}live", show, host, "Between shows", "{base}img/$show.png", "Tip", "Ex", "Shout")
internal fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
internal fun MainActivity.text(id: Int) = v<TextView>(id).text.toString()
internal fun notification(): Notification? =
    shadowOf(PhoneHost.app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
/**
 * Joins the title and the text with a bar, so one regex can check both.
 */
internal fun Notification.title() = "${extras.getCharSequence(Notification.EXTRA_TITLE)}|${extras.getCharSequence(Notification.EXTRA_TEXT)}"
/**
 * Reads SwipeRefreshLayout's private listener by reflection and calls it, because setting
 * isRefreshing does not run the listener.
 */
internal fun pullToRefresh(a: MainActivity) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    .apply { isAccessible = true }.get(a.v(R.id.refreshNewsfeed)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
internal fun bootWith(vararg slots: Schedule) = PhoneHost.boot().also {
    PhoneHost.backend.put("accounts", listOf(account("Library", "Robot")))
    PhoneHost.backend.put("schedule", slots.toList())
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class LiveFragmentTest {
    @Test
    fun nowPlayingShowsTheOneSlotOfNowElseTheStoredDefaults() {
        // The second slot is an hour later, so only the first is on now. Its sub text " at dusk"
        // is appended to the show name.
        bootWith(slot("Tides", "Mara", " at dusk", "https://video.example/tides"), slot("Later", "Ned", null, hour = (londonHour() + 1) % 24))
        val a = PhoneHost.launch().get()
        assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "Tides at dusk" })
        assertEquals("Mara", a.text(R.id.nowPlayingHost))
        assertEquals(View.VISIBLE, a.v<View>(R.id.liveVideo).visibility)
        // The now-playing slot's show artwork is fetched from the backend.
        assertTrue(PhoneHost.runUntil { "/img/Tides.png" in PhoneHost.backend.requests() })
        // The account defaults are stored even while a slot is on.
        assertEquals("Library", PreferenceProvider(a).getString("defaultShow"))
        // Both slots now match this hour, so neither is chosen and the account defaults, Library
        // and Robot, appear instead.
        PhoneHost.backend.put("schedule", listOf(slot("Tides", "Mara", null), slot("Clash", "Ola", null)))
        pullToRefresh(a)
        assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "Library" })
        assertEquals("Robot", a.text(R.id.nowPlayingHost))
        assertTrue(PhoneHost.runUntil { "/img/Library.png" in PhoneHost.backend.requests() })
    }

    @Test
    fun newsIsNewestFirstLockedForNonSubscribersAndRefreshFetchesAgain() {
        bootWith()
        // Only the title and the exclusive flag vary between items; every other field is fixed.
        val item = { t: String, ex: Boolean -> Newsfeed(t, t, "Body", "{base}img/n.png", false, null, null, ex, null, null, null, null) }
        PhoneHost.backend.put("news", listOf(item("Old", false), item("Members", true)))
        val a = PhoneHost.launch().get()
        val news = a.v<RecyclerView>(R.id.recyclerView_Newsfeed)
        val rows = { (0 until news.childCount).map { news.getChildAt(it) }.map {
            // A trailing star marks a row whose padlock is visible.
            it.findViewById<TextView>(R.id.headline).text.toString() + if (it.findViewById<View>(R.id.padlock).visibility == View.VISIBLE) "*" else "" } }
        // Items served as Old then Members show newest first, as Members then Old. The exclusive
        // item is locked for a non-subscriber.
        assertTrue(PhoneHost.runUntil { rows() == listOf("Members*", "Old") })
        // Set before the refresh, so the rebound rows lose their padlock.
        PreferenceProvider(a).putBool("paidSubscription", true)
        PhoneHost.backend.put("news", listOf(item("Old", false), item("Members", true), item("New", false)))
        pullToRefresh(a)
        assertTrue(PhoneHost.runUntil { rows() == listOf("New", "Members", "Old") })
        // A refresh that fails must stop the spinner and keep the three rows already shown.
        PhoneHost.backend.reply("news", "{}", 500)
        pullToRefresh(a)
        assertTrue(PhoneHost.runUntil { !a.v<SwipeRefreshLayout>(R.id.refreshNewsfeed).isRefreshing })
        assertEquals(listOf("New", "Members", "Old"), rows())
    }

    @Test
    fun playLiveStartsTheStreamTitledFromTheSlotOfNow() {
        bootWith(slot("Tides", "Mara", " at dusk"))
        val a = PhoneHost.launch().get()
        assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "Tides at dusk" })
        a.v<ImageButton>(R.id.playButton).performClick()
        val sent = shadowOf(PhoneHost.app).peekNextStartedService()
        // Play sends ACTION_PLAY to RadioService, with the backend's live URL as audioUrl.
        assertEquals(RadioService.ACTION_PLAY to PhoneHost.backend.url + "live", sent.action to sent.getStringExtra("audioUrl"))
        assertTrue(PhoneHost.runUntil { PhoneHost.service.status == PlaybackStatus.PLAYING })
        assertTrue(PhoneHost.backend.requests().contains("live:/live"))
        // The notification title may or may not include the sub text, but the host must come right
        // after the bar.
        assertTrue(notification()!!.title(), notification()!!.title().matches(Regex("Tides( at dusk)?\\|Mara.*")))
        // The mini player's host line joins the host and the sub text with a space, giving two
        // spaces before "at dusk".
        assertTrue(PhoneHost.runUntil { a.text(R.id.showName) == "Tides" && a.text(R.id.hostName) == "Mara  at dusk" })
    }

    @Test
    fun timeOfDayIsTheLocalDayThenTheLondonHourUnpadded() {
        val zone = TimeZone.getDefault()
        // Tokyo's hour never equals London's, so the two slots below fall on different hours and
        // at most one can match.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val local = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            bootWith(slot("London", "L", null), slot("Tokyo", "T", null, hour = local))
            val a = PhoneHost.launch().get()
            assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "London" })
            // The day and the hour are joined without padding: weekday 3 and hour 7 give 37.
            assertEquals("${Calendar.getInstance().get(Calendar.DAY_OF_WEEK)}${londonHour()}", timeOfDay)
        } finally {
            // Restores the zone so that later tests read their own hours.
            TimeZone.setDefault(zone)
        }
    }
}

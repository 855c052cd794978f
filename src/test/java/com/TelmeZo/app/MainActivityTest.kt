/*
 * Tests the app start, its failure handling, tab navigation and the mini player thread. It also
 * holds helpers that other test files use. startApp() and startedApp() launch MainActivity and
 * wait for the Live tab's fetches. startedBy() and launchedBy() take the activity a screen
 * launched and build it, and rowAt() waits for a list row to be laid out. The tests read shared
 * globals such as archiveJSON and currentPage, so each one boots PhoneHost first.
 */
package com.TelmeZo.app

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.host.PhoneHost

/**
 * Starts the app and lets the Live tab finish its fetches (accounts, then the schedule; the news) first: their
 * callbacks, run after the tab is left or in the next test, would find no view or emptied lists.
 */
internal fun startApp(): MainActivity = startedApp().get()

/**
 * Waits until the news list has an adapter and a schedule request follows the accounts request in
 * the backend's log. It then runs 300 more so the callbacks of those requests land while the tab
 * is still shown.
 */
internal fun startedApp(): ActivityController<MainActivity> = PhoneHost.launch().also { app ->
    PhoneHost.runUntil { app.get().findViewById<RecyclerView>(R.id.recyclerView_Newsfeed).adapter != null &&
        "/schedule" in PhoneHost.backend.requests().dropWhile { it != "/accounts/" } }
    PhoneHost.run(300)
}

/** The activity [from] started last, checked to be a [type] and set up as the phone would. */
internal fun <T : Activity> startedBy(from: Activity, type: Class<T>): T = launchedBy(from, type).get()

/**
 * Consumes the next started intent, so each call sees a different launch. It fails if the intent's
 * component is not the expected class, then builds the activity with setup(), which runs it
 * through to resume.
 */
internal fun <T : Activity> launchedBy(from: Activity, type: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildActivity(type, intent).setup()
}

/** Row [i] of a list, once it has been laid out. */
internal fun RecyclerView.rowAt(i: Int): View {
    // Runs the looper until this position has a holder; the !! below fails only if none ever
    // appears.
    PhoneHost.runUntil { findViewHolderForAdapterPosition(i) != null }
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** An episode as the backend sends it; its subscription audio is "<audio>-sub.wav". */
internal fun episodeJson(title: String, show: String, host: String, exclusive: String = "FALSE", audio: String = "free") =
    """{"showName":"$show","hostName":"$host","epTitle":"$title","epAudioUrl":"{base}audio/$audio.wav","epArtUrl":"{base}img/e.png",
    "epLength":"60","epDescription":"About $title","uploadDate":"2024-02-01","date":"1 Feb","exclusive":"$exclusive",
    "subscriptionAudioUrl":"{base}audio/$audio-sub.wav"}"""

internal fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()
internal fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/** A pull to refresh, as the user's gesture ends it. */
internal fun SwipeRefreshLayout.pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun boot() {
        PhoneHost.boot()
    }

    @Test
    fun startMakesChannelsFetchesListsFindsNoPurchaseAndAsksForStorage() {
        val b = PhoneHost.backend
        // Each list is served out of order, so the assertions below prove how the app orders it.
        b.put("episodes", """[{"epTitle":"Old"},{"epTitle":"New"}]""")
        b.put("hosts", """[{"name":"Second","order":2},{"name":"First","order":1}]""")
        b.put("shows", """[{"name":"Late","order":9},{"name":"Early","order":3}]""")
        b.put("schedule", """[{"showName":"On","day":3,"hour":5,"appearInSchedule":"TRUE"},{"showName":"Off","appearInSchedule":"FALSE"}]""")
        b.put("links", """[{"name":"Blog","linkUrl":"https://blog.example/"}]""")
        // Marked as paid before the start, so the later check shows that finding no purchase
        // clears the flag.
        PreferenceProvider(PhoneHost.app).putBool("paidSubscription", true)
        val pushes = OneSignal.initCount
        val activity = startApp()
        assertTrue(PhoneHost.runUntil { listOf(archiveJSON, hostJSON, showsJSON, scheduleJSON, moreJSON).all { it.isNotEmpty() } })
        // Episodes served as Old then New are kept in reverse order.
        assertEquals(listOf("New", "Old"), archiveJSON.map { it.epTitle })
        // Hosts and shows are sorted by their order field, so 1 comes before 2 and 3 comes before
        // 9.
        assertEquals(listOf("First", "Second"), hostJSON.map { it.name })
        assertEquals(listOf("Early", "Late"), showsJSON.map { it.name })
        assertTrue(scheduleJSON.any { it.showName == "On" })
        assertEquals(listOf("Blog"), moreJSON.map { it.name })
        val channels = shadowOf(PhoneHost.app.getSystemService(NotificationManager::class.java)).notificationChannels
        assertEquals(setOf("channel1", "channel2"), channels.map { (it as NotificationChannel).id }.toSet())
        assertFalse(PreferenceProvider(activity).getBool("paidSubscription"))
        // Push setup runs exactly once per start.
        assertEquals(pushes + 1, OneSignal.initCount)
        assertTrue(WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aStartWhenTheServerRefusesEveryListKeepsTheAppRunning() {
        // Collects crashes from any thread instead of letting them end the run; the previous
        // handler is put back in finally.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            for (list in listOf("episodes", "hosts", "shows", "schedule", "links", "accounts", "news"))
                // Each list the start fetches answers 503, with an error object in place of a
                // list.
                PhoneHost.backend.reply(list, """{"error":"busy"}""", 503)
            PhoneHost.launch()
            // Gives every failed fetch time to reach its callback.
            PhoneHost.run(1500)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun navigationLoadsEachTabAndBackReturnsToLive() {
        val activity = startApp()
        val container = { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) }
        assertTrue(container() is LiveFragment)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        for ((item, type, page) in listOf(
            Triple(R.id.archive, ArchiveMenuFragment::class.java, "archive"),
            Triple(R.id.schedule, ScheduleFragment::class.java, "schedule"),
            Triple(R.id.live, LiveFragment::class.java, "live"),
            Triple(R.id.more, MoreFragment::class.java, "more"))) {
            nav.selectedItemId = item
            PhoneHost.run(100)
            assertTrue(type.isInstance(container()))
            // currentPage must name the tab now shown.
            assertEquals(page, currentPage)
        }
        val schedules = { PhoneHost.backend.requests().count { it == "/schedule" } }
        val before = schedules()
        // Back from the More tab returns to Live.
        activity.onBackPressed()
        PhoneHost.run(100)
        assertTrue(container() is LiveFragment)
        // Waits for a new schedule request after the return to Live, so the tab's callbacks run
        // before the next test starts.
        PhoneHost.runUntil { schedules() > before } // Live's fetches done before the next test
        PhoneHost.run(200)
    }

    @Test
    fun theMiniPlayerThreadEndsWithItsActivity() {
        val app = startedApp()
        // Keeps only live miniPlayer threads whose outer instance, read from the synthetic this$0
        // field, is this activity. Threads of activities from earlier tests don't count.
        val mine = { Thread.getAllStackTraces().keys.filterIsInstance<MainActivity.miniPlayer>()
            .filter { it.isAlive && it.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(it) === app.get() } }
        // Exactly one thread runs while the activity lives.
        assertEquals(1, mine().size)
        app.pause().stop().destroy()
        // Destroying the activity must end its thread.
        assertTrue(PhoneHost.runUntil { mine().isEmpty() })
    }
}

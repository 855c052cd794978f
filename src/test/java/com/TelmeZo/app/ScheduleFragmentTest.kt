/*
 * Feeds the main screen a week of schedule slots and checks the schedule tab. It shows today's
 * slots by hour, switches days through seven buttons, reloads on pull-to-refresh and keeps its
 * list when a refresh fails. Its row buttons open the show's episodes and the host's screen. The
 * local slot helper writes one slot's JSON, with appearInSchedule defaulting to "TRUE".
 */
package com.TelmeZo.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Calendar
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
class ScheduleFragmentTest {
    @Before
    fun boot() {
        PhoneHost.boot()
    }

    private fun slot(day: Int, hour: Int, show: String, shown: String = "TRUE") = """{"day":$day,"hour":$hour,
        "displayDay":"D$day","displayTime":"$hour:00","hostName":"Host $show","hostArtworkUrl":"","showArtworkUrl":"{base}img/s.png",
        "hostDescription":"","showDescription":"","showName":"$show","appearInSchedule":"$shown"}"""

    @Test
    fun scheduleShowsTodayEachDayRefreshesAndOpensShowAndHost() {
        PhoneHost.backend.put("schedule", "[" + (1..7).joinToString(",") {
            // Each day gets a late, an early and a hidden slot, given late first. The hidden one
            // says "True" and never appears, so only the exact "TRUE" shows a slot; Early listed
            // before Late shows rows are ordered by hour.
            slot(it, 21, "Late $it") + "," + slot(it, 7, "Early $it") + "," + slot(it, 12, "Hidden $it", "True") } + "]")
        PhoneHost.backend.put("episodes", "[" + episodeJson("Fresh one", "Fresh", "Host Fresh") + "]")
        val main = startApp()
        PhoneHost.runUntil { scheduleJSON.isNotEmpty() && archiveJSON.isNotEmpty() }
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.schedule
        PhoneHost.run(100)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain)
        fun shown() = (0 until list.adapter!!.itemCount).map { list.rowAt(it).textOf(R.id.show).trim() }
        // Calendar counts Sunday as 1 through Saturday as 7, the same numbering as the slots' day,
        // which is why button index 0 expects day 1.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        assertEquals(listOf("Early $today", "Late $today"), shown())
        for ((day, button) in listOf(R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday,
                R.id.saturday).withIndex()) {
            main.findViewById<View>(button).performClick()
            PhoneHost.run(50)
            assertEquals(listOf("Early ${day + 1}", "Late ${day + 1}"), shown())
            // The heading is the day's stem plus "days", e.g. index 3 gives "Wednesdays".
            assertEquals(listOf("Sun", "Mon", "Tues", "Wednes", "Thurs", "Fri", "Satur")[day] + "days", main.textOf(R.id.dayofweek))
        }
        PhoneHost.backend.put("schedule", "[" + slot(today, 10, "Fresh") + "]")
        main.findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).pull()
        // A successful refresh returns to today, heading included, even after another day was
        // picked.
        assertTrue(PhoneHost.runUntil { main.textOf(R.id.dayofweek) == "Today's Schedule" && shown() == listOf("Fresh") })
        // A 500 reply must still end the refresh spinner and leave the last list in place.
        PhoneHost.backend.reply("schedule", "", 500)
        main.findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).pull()
        assertTrue(PhoneHost.runUntil { !main.findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing })
        assertEquals(listOf("Fresh"), shown())
        list.rowAt(0).findViewById<View>(R.id.showsButton).performClick()
        assertEquals(1, startedBy(main, SelectedShowActivity::class.java)
            .findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter!!.itemCount)
        list.rowAt(0).findViewById<View>(R.id.hostButton).performClick()
        assertEquals("Host Fresh", selectedHost)
        startedBy(main, SelectedHostActivity::class.java)
    }
}

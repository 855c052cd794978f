/*
 * Launches the app on the backend's sample data and checks that the now-playing text and the news
 * headlines match values the test derives from that same data.
 */
package com.TelmeZo.app

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class StartTest {
    @Test
    fun startShowsTheSampleDataNowPlayingAndHeadlines() {
        PhoneHost.boot()
        val activity = PhoneHost.launch().get()
        val news = activity.findViewById<RecyclerView>(R.id.recyclerView_Newsfeed)
        val nowPlaying = activity.findViewById<TextView>(R.id.nowplayingAPI)
        val data = Gson()
        val account = data.fromJson(PhoneHost.backend.data("accounts"), Array<Accounts>::class.java)[0]
        // The key joins the local day of week with the hour in Europe/London, e.g. Tuesday (3) at
        // 14:00 London time gives "314". It is compared with each slot's day and hour joined the
        // same way.
        val now = "${Calendar.getInstance().get(Calendar.DAY_OF_WEEK)}${Calendar.getInstance(TimeZone.getTimeZone("Europe/London")).get(Calendar.HOUR_OF_DAY)}"
        val slots = data.fromJson(PhoneHost.backend.data("schedule"), Array<Schedule>::class.java).filter { "${it.day}${it.hour}" == now }
        // Exactly one matching slot gives its show name plus subtitle, with a null subtitle
        // counting as empty; no match or several matches give the account's default show.
        val expected = if (slots.size == 1) slots[0].showName + (slots[0].subtitle ?: "") else account.defaultShow
        PhoneHost.runUntil { nowPlaying.text == expected && (news.adapter?.itemCount ?: 0) == 4 }
        assertEquals(expected, nowPlaying.text)
        PhoneHost.run(100)
        val headlines = (0 until news.childCount).map { news.getChildAt(it).findViewById<TextView>(R.id.headline).text.toString() }
        val sample = data.fromJson(PhoneHost.backend.data("news"), Array<Newsfeed>::class.java).map { it.title }
        // Headlines appear in the reverse of the sample's order.
        assertEquals(sample.reversed(), headlines)
    }
}

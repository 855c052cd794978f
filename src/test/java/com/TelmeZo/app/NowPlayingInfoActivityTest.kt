/*
 * Drives the main screen against a scripted backend and opens the now-playing info screen from it
 * three times. Each time the title and description must follow what is on air: first the current
 * schedule slot, then fallback values once the schedule is empty, then the stream title once
 * playback has reported one.
 */
package com.TelmeZo.app

import android.widget.ImageButton
import android.widget.TextView
import com.TelmeZo.app.player.PlaybackStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)

class NowPlayingInfoActivityTest {
    @Test
    fun infoShowsTheSlotOfNowElseTheDefaultsAndTheStreamTitleOverTheName() {
        bootWith(slot("Tides", "Mara", " at dusk"))
        val a = PhoneHost.launch().get()
        // The schedule is fetched twice (at once and after the accounts); the second one sets loadedNowPlaying.
        assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "Tides at dusk" && loadedNowPlaying.showName == "Tides" })
        // Clicks the info button and builds the activity from the intent the main activity last
        // started. Returns the title and description texts in that order, so each call reads the
        // state of that moment.
        val info = {
            a.v<ImageButton>(R.id.nowPlayingInfo).performClick()
            val i = Robolectric.buildActivity(NowPlayingInfoActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
            listOf(R.id.showName, R.id.description).map { i.findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf("Tides at dusk - Mara", "About Tides"), info())
        // An empty schedule leaves no slot on air, so both the main screen and the info screen
        // fall back to fixed values.
        PhoneHost.backend.put("schedule", "[]")
        pullToRefresh(a)
        assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "Library" })
        assertEquals(listOf("Library - Robot", "Between shows"), info())
        // The stream title replaces the show and host line only once the service reports it as
        // nowStreaming; the description keeps its fallback text.
        PhoneHost.backend.streamTitle = "Mara - Low Water"
        a.v<ImageButton>(R.id.playButton).performClick()
        assertTrue(status(PlaybackStatus.PLAYING))
        assertTrue(PhoneHost.runUntil { PhoneHost.service.nowStreaming == "Mara - Low Water" })
        assertEquals(listOf("Mara - Low Water", "Between shows"), info())
    }
}

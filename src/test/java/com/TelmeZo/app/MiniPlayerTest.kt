/*
 * Tests the mini player's play button, both with a saved episode and with nothing played before.
 * resumeEpisode() stores the last-played episode and its position in preferences, then taps play.
 * sheet() finds the bottom sheet, which the episode case opens and the live case does not.
 */
package com.TelmeZo.app

import android.view.View
import android.widget.ImageButton
import com.TelmeZo.app.player.PlaybackStatus
import com.TelmeZo.app.player.RadioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.host.PhoneHost

/** Boots with an episode played before (saved at 40 s), starts the app and taps the mini player's play. */
internal fun resumeEpisode(): MainActivity {
    bootWith()
    val url = PhoneHost.backend.url + "audio/ep.wav"
    PreferenceProvider(PhoneHost.app).apply {
        putString("last played audio", url); putString("last played episode", "Ep One"); putString("last played show", "Show A")
        // The position is stored under the audio URL itself, in milliseconds, so 40000 is the 40 s
        // the comment above names.
        putString("last played description", "About Ep One"); putInt(url, 40000)
        putString("last played artwork", PhoneHost.backend.url + "img/ep.png")
    }
    val a = PhoneHost.launch().get()
    a.v<ImageButton>(R.id.playpause).performClick()
    assertTrue(status(PlaybackStatus.PLAYING))
    assertEquals(url, nowPlayingURL)
    return a
}

internal fun sheet(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<BottomSheetFragment>().singleOrNull()

@RunWith(RobolectricTestRunner::class)

class MiniPlayerTest {
    @Test
    fun playResumesTheLastEpisodeAtItsSavedPositionTogglesAndOpensTheSheet() {
        val a = resumeEpisode()
        val radio = RadioManager.with(a)
        // Within 3 s after the saved 40 s, so playback resumed there rather than from 0.
        assertTrue(radio.progress() in 40000..43000)
        assertTrue(PhoneHost.runUntil { a.text(R.id.showName) == "Show A" && a.text(R.id.hostName) == "Ep One" })
        val pref = PreferenceProvider(a)
        // While playing, the position saved under the URL keeps growing past 40000.
        assertTrue(PhoneHost.runUntil { pref.getInt(nowPlayingURL) > 40000 })
        a.v<ImageButton>(R.id.playpause).performClick()
        assertTrue(status(PlaybackStatus.PAUSED))
        a.v<ImageButton>(R.id.playpause).performClick()
        assertTrue(status(PlaybackStatus.PLAYING))
        // For an episode, tapping the divider opens the sheet.
        a.v<View>(R.id.viewDivider).performClick()
        assertTrue(PhoneHost.runUntil { sheet(a) != null })
    }

    @Test
    fun playWithNothingPlayedBeforeStartsLiveTitledByTheDefaultsNotAtASavedPosition() {
        bootWith()
        // A saved position for the live URL, which live playback must ignore.
        PreferenceProvider(PhoneHost.app).putInt(PhoneHost.backend.url + "live", 50000)
        val a = PhoneHost.launch().get()
        a.v<ImageButton>(R.id.playpause).performClick()
        assertTrue(status(PlaybackStatus.PLAYING))
        assertEquals(PhoneHost.backend.url + "live", nowPlayingURL)
        assertTrue(PhoneHost.backend.requests().contains("live:/live"))
        // Under 10 s, so the saved 50 s entry was not applied.
        assertTrue(RadioManager.with(a).progress() < 10000)
        assertTrue(PhoneHost.runUntil { a.text(R.id.showName) == "Library" && a.text(R.id.hostName) == "Robot" })
        a.v<View>(R.id.viewDivider).performClick()
        PhoneHost.run(300)
        // While live is playing, the divider opens no sheet.
        assertEquals(null, sheet(a))
    }
}

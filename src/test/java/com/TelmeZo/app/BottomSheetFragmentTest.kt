/*
 * Opens the player sheet from the screen resumeEpisode returns and checks its texts and artwork
 * request. It then drives play/pause, the 30 s skips and the seek bar. Each step is checked
 * against the progress RadioManager reports and the status the sheet's taps produce.
 */
package com.TelmeZo.app

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.TelmeZo.app.player.PlaybackStatus
import com.TelmeZo.app.player.RadioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)

class BottomSheetFragmentTest {
    @Test
    fun sheetShowsWhatPlaysPausesSkipsAndSeeks() {
        val a = resumeEpisode()
        a.v<View>(R.id.viewDivider).performClick()
        // The sheet is shown asynchronously, so the test waits for its view.
        assertTrue(PhoneHost.runUntil { sheet(a)?.view != null })
        val view = sheet(a)!!.requireView()
        val text = { id: Int -> view.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("Ep One", "Show A", "About Ep One"), listOf(text(R.id.sheetEpisodeTitle), text(R.id.sheetShowName), text(R.id.sheetDescription)))
        assertTrue(PhoneHost.runUntil { "/img/ep.png" in PhoneHost.backend.requests() })
        val radio = RadioManager.with(a)
        // Playback is running here, so the first tap pauses.
        view.findViewById<View>(R.id.sheetPlayPause).performClick()
        assertTrue(status(PlaybackStatus.PAUSED))
        val at = radio.progress()
        view.findViewById<View>(R.id.sheetForward30).performClick()
        // A 30 s skip is 30000 ms; the ±1000 ms range allows for the clock moving between reads.
        assertTrue(radio.progress() - at in 29000..31000)
        view.findViewById<View>(R.id.sheetBack30).performClick()
        assertTrue(radio.progress() - at in -1000..1000)
        val bar = view.findViewById<SeekBar>(R.id.sheetSeekBar)
        // Called directly with fromUser true, because the sheet seeks only on user changes.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 10000, true)
        assertTrue(radio.progress() in 9000..11000)
        // 10000 ms reads "00:10" and the 90000 ms episode "01:30"; the wait lets the 500 ms
        // updater refresh the texts.
        assertTrue(PhoneHost.runUntil { text(R.id.sheetElapsed) == "00:10" && text(R.id.sheetDuration) == "01:30" })
        view.findViewById<View>(R.id.sheetPlayPause).performClick()
        assertTrue(status(PlaybackStatus.PLAYING))
    }
}

/*
 * Drives RadioService through its notification, RadioManager, system events and direct player
 * callbacks. Two helpers are shared with other tests in the package: action() reads the intent
 * action behind a notification's first button, and status waits for the service's playback status.
 * Most tests start through playLive, which boots a schedule with a slot on air, waits for its
 * title and presses play, so the status is PLAYING before each check.
 */
package com.TelmeZo.app

import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.telephony.TelephonyManager
import android.widget.ImageButton
import com.TelmeZo.app.player.PlaybackStatus
import com.TelmeZo.app.player.RadioManager
import com.TelmeZo.app.player.RadioService
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.host.PhoneHost

internal fun Notification.action() = shadowOf(actions[0].actionIntent).savedIntent.action
/**
 * Returns whether the status was reached in time instead of failing, so callers wrap it in
 * assertTrue.
 */
internal fun status(s: String) = PhoneHost.runUntil { PhoneHost.service.status == s }

@RunWith(RobolectricTestRunner::class)

class RadioServiceTest {
    private fun playLive(): MainActivity {
        bootWith(slot("Tides", "Mara", " at dusk"))
        val a = PhoneHost.launch().get()
        assertTrue(PhoneHost.runUntil { a.text(R.id.nowplayingAPI) == "Tides at dusk" })
        a.v<ImageButton>(R.id.playButton).performClick()
        assertTrue(status(PlaybackStatus.PLAYING))
        return a
    }

    @Test
    fun notificationActionsPausePlayAndStop() {
        playLive()
        assertTrue(notification()!!.title().startsWith("Tides"))
        // While playing, the first button pauses; after a pause it turns into play with the play
        // icon, and the second button stops.
        assertEquals(RadioService.ACTION_PAUSE, notification()!!.action())
        notification()!!.actions[0].actionIntent.send()
        assertTrue(status(PlaybackStatus.PAUSED))
        assertEquals(R.drawable.ic_play to RadioService.ACTION_PLAY, notification()!!.actions[0].icon to notification()!!.action())
        notification()!!.actions[0].actionIntent.send()
        assertTrue(status(PlaybackStatus.PLAYING))
        assertEquals(RadioService.ACTION_PAUSE, notification()!!.action())
        notification()!!.actions[1].actionIntent.send()
        // The stop takes the service out of the foreground with its notification (a stream title still
        // on its way may post the notification again, as on a phone).
        assertTrue(PhoneHost.runUntil { shadowOf(PhoneHost.service).isForegroundStopped && !PhoneHost.service.isPlaying && !audioHasStarted })
    }

    @Test
    fun afterAnEpisodeThenLiveTheNotificationPausesAndResumesLive() {
        // resumeEpisode leaves an episode playing, and pressing play switches the stream to the
        // backend's live URL. Pausing and resuming from the notification must keep that URL rather
        // than return to the episode.
        val a = resumeEpisode()
        a.v<ImageButton>(R.id.playButton).performClick()
        assertTrue(PhoneHost.runUntil { streamUrl() == PhoneHost.backend.url + "live" && PhoneHost.service.status == PlaybackStatus.PLAYING })
        for (s in listOf(PlaybackStatus.PAUSED, PlaybackStatus.PLAYING)) {
            notification()!!.actions[0].actionIntent.send()
            assertTrue(status(s))
            assertEquals(PhoneHost.backend.url + "live", streamUrl())
        }
    }

    /**
     * Reads the service's private streamUrl field by reflection.
     */
    private fun streamUrl() = RadioService::class.java.getDeclaredField("streamUrl").apply { isAccessible = true }.get(PhoneHost.service)

    @Test
    fun focusLossNoisyOutputAndACallPause() {
        val a = playLive()
        val radio = RadioManager.with(a)
        // The focus listener comes from the last focus request the shadow recorded, so playback
        // must have requested focus first; a full loss pauses.
        shadowOf(a.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(status(PlaybackStatus.PAUSED))
        radio.play()
        assertTrue(status(PlaybackStatus.PLAYING))
        a.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(status(PlaybackStatus.PAUSED))
        radio.play()
        assertTrue(status(PlaybackStatus.PLAYING))
        shadowOf(a.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertTrue(status(PlaybackStatus.PAUSED))
    }

    /**
     * Boots without launching any screen, so no player exists when an action-less start intent and
     * a media-session play arrive. Passes if neither call throws and onDestroy still unregisters
     * the noisy-audio receiver.
     */
    @Test
    fun beforeAnyPlayerStopAndPlayCommandsDoNothingAndDestroyStillReleases() {
        PhoneHost.boot()
        val s = PhoneHost.service
        s.onStartCommand(Intent(PhoneHost.app, RadioService::class.java), 0, 1)
        MediaControllerCompat(PhoneHost.app, s.mediaSession!!.sessionToken).transportControls.play()
        PhoneHost.run(50)
        s.onDestroy()
        assertTrue(shadowOf(PhoneHost.app).registeredReceivers.none { it.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY) })
    }

    @Test
    fun stopRadioStopsPlaybackAndTheServicePlaysAndPausesAgainAfter() {
        val a = playLive()
        RadioManager.with(a).stopRadio()
        assertTrue(PhoneHost.runUntil { !PhoneHost.service.isPlaying && !audioHasStarted })
        a.v<ImageButton>(R.id.playButton).performClick()
        assertTrue(status(PlaybackStatus.PLAYING))
        // Pausing on noisy output after a stop and a fresh play shows the receiver is registered
        // again for the new playback.
        a.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(status(PlaybackStatus.PAUSED))
    }

    @Test
    fun playerStatesMapOntoStatusAndTheNotificationAction() {
        PhoneHost.boot()
        // Each player state maps to a status, and the unknown state 9 falls back to IDLE. While
        // playWhenReady is true, the first notification button stays pause whatever the state.
        for ((state, expected) in listOf(Player.STATE_IDLE to PlaybackStatus.IDLE, Player.STATE_BUFFERING to PlaybackStatus.LOADING,
                Player.STATE_READY to PlaybackStatus.PLAYING, Player.STATE_ENDED to PlaybackStatus.STOPPED, 9 to PlaybackStatus.IDLE)) {
            PhoneHost.service.onPlayerStateChanged(true, state)
            assertEquals(expected, PhoneHost.service.status)
            assertEquals(RadioService.ACTION_PAUSE, notification()!!.action())
        }
        // With playWhenReady false, a ready player counts as PAUSED and the button becomes play.
        PhoneHost.service.onPlayerStateChanged(false, Player.STATE_READY)
        assertEquals(PlaybackStatus.PAUSED to RadioService.ACTION_PLAY, PhoneHost.service.status to notification()!!.action())
    }
}

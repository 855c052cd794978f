// Stand-in for the phone's audio output and media sessions under Robolectric (the app's host here),
// applied to every run through robolectric.properties: audio plays at its sample rate, and a media
// controller's transport controls reach its session's callback, as on a phone.
package standin.host

import android.media.AudioTrack
import android.media.session.MediaController
import android.media.session.MediaSession
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers.getField

/** The phone's audio output: plays the written frames at their sample rate (Robolectric's plays them at once). */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var played = 0.0
    private var last = System.nanoTime()

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = System.nanoTime()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.sampleRate / 1e9
        last = now
        played = minOf(played, super.getPlaybackHeadPosition().toDouble())
        return played.toInt()
    }

    @Implementation
    override fun flush() { super.flush(); played = 0.0 }
}

/** The phone's media sessions: a controller's transport controls reach its session's callback (Robolectric drops them). */
@Implements(MediaSession::class)
class BridgedSession : ShadowMediaSession() {
    @RealObject lateinit var session: MediaSession

    @Implementation
    fun getSessionToken(): MediaSession.Token = getField<MediaSession.Token>(session, "mSessionToken").also { sessions[it] = session }

    companion object { val sessions = HashMap<MediaSession.Token, MediaSession>() }
}

@Implements(MediaController.TransportControls::class)
class BridgedControls {
    @RealObject lateinit var controls: MediaController.TransportControls

    private fun send(name: String) {
        val stub = getField<Any>(BridgedSession.sessions[getField<MediaController>(controls, "this$0").sessionToken], "mCbStub")
        stub.javaClass.getMethod(name, String::class.java, Int::class.java, Int::class.java).invoke(stub, "com.TelmeZo.app", 0, 0)
    }

    @Implementation fun play() = send("onPlay")
    @Implementation fun pause() = send("onPause")
    @Implementation fun stop() = send("onStop")
}

/*
 * Streams audio from a URL with ExoPlayer and keeps a MediaSession, a notification, audio focus, a
 * Wi-Fi lock and a call-state listener in step with playback. onCreate sets up the session, the
 * listeners and the noisy-audio receiver once. onStartCommand takes the "audioUrl" extra and an
 * action, requests focus, then either calls play() or sends pause and stop through the session's
 * transport controls so they reach mediaSessionCallback. play() builds a new player each time, and
 * the player's state changes return through onPlayerStateChanged, which maps them to a
 * PlaybackStatus, updates the notification and posts the status on EventBus. Bound clients get the
 * instance through LocalBinder to seek, read progress and toggle playback.
 */
package com.TelmeZo.app.player

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import com.TelmeZo.app.PreferenceProvider
import com.TelmeZo.app.R
import com.TelmeZo.app.audioHasStarted
import com.TelmeZo.app.justOpened
import com.TelmeZo.app.lastPlayedTime
import com.TelmeZo.app.liveStream
import com.TelmeZo.app.loadingAudio
import com.TelmeZo.app.nowPlayingURL
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus

/**
 * The player listener and metadata output are attached in play(), and audio focus is requested in
 * onStartCommand, so none of these callbacks fire until a start command has been handled.
 */
class RadioService : Service(), Player.EventListener, AudioManager.OnAudioFocusChangeListener, MetadataOutput {
    private val iBinder = LocalBinder()
    /**
     * Within this service it is only read, in playOrPause; the URL that is actually played is
     * streamUrl.
     */
    internal var audioUrl: String? = null
    var mediaSession: MediaSessionCompat? = null
        private set
    private var transportControls: MediaControllerCompat.TransportControls? = null
    /**
     * Set to IDLE in onCreate and afterwards only by onPlayerStateChanged, so it lags the player
     * until the next state callback arrives.
     */
    var status: String? = null
        private set
    /**
     * Read right after prepare(), before the stream has loaded, so it may not yet hold the real
     * length; duration() asks the player instead.
     */
    var duration: Long? = null

    private val BANDWIDTH_METER = DefaultBandwidthMeter()
    /**
     * Null until the first play(), then replaced on every play(); the skip, seek, progress and
     * focus-gain paths dereference it with !! and need play() to have run first.
     */
    private var exoPlayer: SimpleExoPlayer? = null

    //Audio Focus
    private var audioManager: AudioManager? = null

    //notification manager
    private var notificationManager: MediaNotificationManager? = null

    //PhoneStateListener
    private var onGoingCall = false
    private var telephonyManager: TelephonyManager? = null

    // Pause when audio is about to become noisy
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        // Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY, such as headphones being
        // unplugged, and unregistered in onDestroy.
        override fun onReceive(context: Context, intent: Intent) {
            pause()

        }
    }
    //Wifi Manager
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Set only from the "audioUrl" extra in onStartCommand and kept for later play() calls.
     */
    private var streamUrl: String? = null
    private var handler: Handler? = null
    //Strings for the media session metadata
    private var strAppName: String? = null
    private var strLiveBroadcast: String? = null
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                // A call pauses only while status is PLAYING, so a stream that is already paused
                // or loading is not marked as interrupted.
                TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK ->
                    if (isPlaying) {
                        onGoingCall = true
                        pause()
                    }
                // Clearing the flag does not restart playback; after a call the user has to
                // resume.
                TelephonyManager.CALL_STATE_IDLE -> if (onGoingCall) {
                    onGoingCall = false
                }
            }
        }
    }
    //lateinit Var
    lateinit var preferenceProvider: PreferenceProvider

    //Handles the media session transport controls
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPause() {
            super.onPause()
            pause()
        }

        override fun onStop() {
            super.onStop()
            stop()
            // The notification is cancelled only on this path; calling stop() directly leaves it
            // in place.
            notificationManager!!.cancelNotify()
        }

        override fun onPlay() {
            super.onPlay()
            println("onPlay")
            resume()
        }
    }
    /**
     * Holds the last non-null ICY title from onMetadata and starts as a single space.
     */
    var nowStreaming: String = " "

    /**
     * Only PLAYING counts, so LOADING and PAUSED both read as not playing.
     */
    val isPlaying: Boolean
        get() = status == PlaybackStatus.PLAYING


    private fun getUserAgent(): String {
        return Util.getUserAgent(this, javaClass.simpleName)
    }

    override fun onBind(intent: Intent): IBinder? {
        return iBinder
    }

    override fun onCreate() {
        super.onCreate()

        //Initialize String texts
        strAppName = resources.getString(R.string.app_name)
        strLiveBroadcast = resources.getString(R.string.live_broadcast)

        // Perform one-time setup procedures
        // Manage incoming phone calls during playback.
        // Pause playback on incoming call.
        onGoingCall =false

        // Stores an int per URL key, which play() uses as a seek position in milliseconds and
        // resume() copies into lastPlayedTime.
        preferenceProvider = PreferenceProvider(this)

        //Get the Audio Manager
        this.audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        //Manage Notifications
        notificationManager = MediaNotificationManager(this)

        //Handle Wifi Locks while streaming
        wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(WifiManager.WIFI_MODE_FULL, "mcScPAmpLock")

        //media Session MUST BE CREATED
        mediaSession = MediaSessionCompat(this, javaClass.simpleName)
        // Pause and stop sent through these controls go through mediaSessionCallback, not
        // straight to pause() or stop().
        transportControls = mediaSession!!.controller.transportControls
        mediaSession!!.isActive = true
        mediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        // Placeholder session metadata; onMetadata later updates only the notification and
        // EventBus, never this session metadata.
        mediaSession!!.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "...")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, strAppName)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, strLiveBroadcast).build())

        // The callback is attached here, before any onStartCommand can send transport controls
        // through it.
        mediaSession!!.setCallback(mediaSessionCallback)

        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Stays registered until onDestroy switches it to LISTEN_NONE.
        telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        this.handler = Handler()

        registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // onUnbind checks for this value to decide whether the service stops itself.
        status = PlaybackStatus.IDLE
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Cleared again on the missing-URL path, by pause() and by stop().
        loadingAudio = true
        val intentAction = intent.action

        //Get the URL from the intent
        val audioUrlExtra = intent.getStringExtra("audioUrl")
        println("audioUrl: "+audioUrlExtra)
        if (audioUrlExtra != null) {
            this.streamUrl = audioUrlExtra

        } else {
            //Stop the service
            transportControls!!.stop()

            loadingAudio = false

            return START_NOT_STICKY
        }

        // An intent that has a URL but no action stores streamUrl for later, yet plays nothing and
        // requests no focus.
        if (TextUtils.isEmpty(intentAction)) {
            return START_NOT_STICKY
        }

        //Request audio focus
        if (audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Could not gain focus
            stop()
            return START_NOT_STICKY
        }
        when {
            // Matching ignores case; an unknown action falls through with focus held and nothing
            // else done.
            intentAction.equals(ACTION_PLAY, ignoreCase = true) ->
                play(streamUrl)
            intentAction.equals(ACTION_PAUSE, ignoreCase = true) -> transportControls!!.pause()
            intentAction.equals(ACTION_STOP, ignoreCase = true) -> transportControls!!.stop()
        }

        // Every path returns START_NOT_STICKY, so the system does not restart a killed service
        // with a null intent, which the non-null intent parameter could not accept.
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Only IDLE stops the service, which is also what exoPlayer.stop() leads to through
        // onPlayerStateChanged; a client leaving while the stream is playing, paused or loading
        // keeps the service alive.
        if (status == PlaybackStatus.IDLE) {
            stopSelf()
        }
        return super.onUnbind(intent)
    }

    override fun onDestroy() {

        println("radioService destroyed")
        try {
            // If any step throws, the outer catch skips the remaining releases, but
            // super.onDestroy() still runs.
            pause()
            // There is no player when nothing was played; the rest is released all the same.
            exoPlayer?.release()
            exoPlayer?.removeListener(this)
            wifiLockRelease()
            audioManager?.abandonAudioFocus(this)

            if (telephonyManager != null) {
                telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
            notificationManager!!.cancelNotify()
            mediaSession!!.release()

            // Service is being killed, so make sure we release our resources
            try {
                // Caught on its own so that a receiver that is not registered does not stop the
                // rest of the teardown.
                unregisterReceiver(becomingNoisyReceiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Restores the volume to 0.8, which also undoes the 0.1 duck, but never restarts
            // playback that a loss paused.
            AudioManager.AUDIOFOCUS_GAIN -> {
                //Restore the volume
                exoPlayer!!.volume = 0.8f
                println("focusChange: resume")
            }
            AudioManager.AUDIOFOCUS_LOSS ->
                //Lost focus for an unbounded amount of time: pause playback
                pause()

            // Pauses with playWhenReady false; a later AUDIOFOCUS_GAIN only changes the volume, so
            // playback stays paused.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                //Lost focus for a short time, but we have to stop playback
                if (isPlaying) pause()

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                //Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (isPlaying) exoPlayer!!.volume = 0.1f
        }
    }

    /**
     * For example, READY after pause() gives PAUSED, READY with playWhenReady true gives PLAYING,
     * and BUFFERING gives LOADING; every callback, repeated states included, refreshes the
     * notification and posts on EventBus.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> status = PlaybackStatus.IDLE
            Player.STATE_BUFFERING -> status = PlaybackStatus.LOADING
            Player.STATE_READY -> status = if (playWhenReady)
                PlaybackStatus.PLAYING
            else
                PlaybackStatus.PAUSED
            Player.STATE_ENDED -> status = PlaybackStatus.STOPPED
            else -> status = PlaybackStatus.IDLE
        }
        if(status!= PlaybackStatus.IDLE){
            println("playbackstatus not idle")
        }

        notificationManager!!.startNotify(status!!)
        EventBus.getDefault().post(status)
    }

    fun skipForward30() {
        // The offset is in milliseconds: from 95000 this seeks to 125000, thirty seconds on.
        exoPlayer!!.seekTo(exoPlayer!!.currentPosition + 30000)

    }
    fun skipBackwards30() {

        exoPlayer!!.seekTo(exoPlayer!!.currentPosition - 30000)

    }
    fun seek(progressPosition: Long) {
        exoPlayer!!.seekTo(progressPosition)
    }
    fun progress(): Long {
        return exoPlayer!!.currentPosition

    }
    /**
     * Returns 0 when no player has been built yet.
     */
    fun duration(): Long {
        return if (exoPlayer != null) {
            exoPlayer!!.duration
        } else 0

    }
    /**
     * Unlike resume(), it does not touch the saved position and only sets playWhenReady.
     */
    fun playFromPause(){
        if(exoPlayer!=null)
            exoPlayer!!.playWhenReady = true
    }

    /**
     * Each call throws away any existing player and builds a new one, so playing a paused item
     * starts again from the saved position instead of continuing in memory.
     */
    fun play(streamUrl: String?) {
        if (exoPlayer != null) {
            exoPlayer!!.release()
            exoPlayer!!.stop()
            exoPlayer = null
        }
        println("the play function has been trigger")
        //Hold the Wifi lock while streaming
        if (wifiLock != null) {
            // The lock is acquired only when not held, and wifiLockRelease() checks isHeld, so a
            // reference-counted lock never needs extra matching releases.
            if (!wifiLock!!.isHeld) wifiLock!!.acquire()
       }

        val okhttpclient: OkHttpClient = OkHttpClient.Builder().build()

        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)))
        val uri: Uri = Uri.parse(streamUrl)

        // A progressive source reads the URL as one plain stream or file, not as an adaptive
        // manifest.
        val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))

        val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter()
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(applicationContext, trackSelectionFactory)
        exoPlayer = SimpleExoPlayer.Builder(applicationContext).setTrackSelector(trackSelector).build()

        exoPlayer!!.addListener(this)

        exoPlayer!!.prepare(audioSource)
        exoPlayer!!.addMetadataOutput(this)
        // Anything other than the live stream starts from the int stored under nowPlayingURL; a
        // stored 120000 seeks two minutes in, and the live stream skips the seek.
        if(nowPlayingURL!=liveStream) exoPlayer!!.seekTo(preferenceProvider.getInt(nowPlayingURL).toLong())
        exoPlayer!!.playWhenReady = true
        audioHasStarted = true
        duration = exoPlayer!!.contentDuration
    }

    /**
     * Only IcyInfo entries are handled. A titled entry updates the shared title, the notification,
     * EventBus and nowStreaming; an untitled one posts "Unknown" and leaves nowStreaming
     * unchanged.
     */
    override fun onMetadata(metadata: Metadata) {
        var i = 0
        val len = metadata.length()
        while (i < len) {
            val meta = metadata.get(i)
            if (meta is IcyInfo) {
                Log.e("Metadata", meta.toString())
                if (meta.title != null) {

                    title = meta.title

                    if (title != null) {
                        notificationManager!!.changeTitle(title!!)
                    }
                    EventBus.getDefault().post(if (title != null) StreamTitle(title!!) else null)
                    if (title != null) {
                        nowStreaming = title.toString()
                    }


                } else {
                    title = "Unknown"
                    notificationManager!!.changeTitle(title!!)
                    EventBus.getDefault().post(StreamTitle(title!!))
                    println(title)
                }
            }
            i++
        }
    }

     fun resume() {
         println("resume")
         if(nowPlayingURL!=liveStream){
             // Copies the stored position into lastPlayedTime without seeking, so the player
             // carries on from its own current position.
             lastPlayedTime = preferenceProvider.getInt(nowPlayingURL)
         }
         // Does nothing when no player exists yet.
         exoPlayer?.playWhenReady = true
    }


     /**
      * Keeps the player and its position; with no player, the !! throws inside the try and only a
      * stack trace is printed.
      */
     fun pause() {
         println("pause")
         loadingAudio= false
         try{
             exoPlayer!!.playWhenReady = false
         }catch (e: Exception){
             e.printStackTrace()
         }
    }

    /**
     * The player, if one was made, is stopped but not released, and audio focus and the Wi-Fi lock
     * are given up. A later ACTION_PLAY requests focus again and builds a new player.
     */
    fun stop() {
        loadingAudio= false
        exoPlayer?.stop()
        justOpened = false
        audioHasStarted = false
        audioManager!!.abandonAudioFocus(this)
        wifiLockRelease()
    }

    fun playOrPause(url: String) {
        if (audioUrl != null) {
            if(!isPlaying){
                play(streamUrl)
            }
            else {
                pause()
            }
        }
            if(!isPlaying){
                play(streamUrl)
            }
            else{
                pause()
            }

    }

    private fun wifiLockRelease() {
        if (wifiLock != null) {
            if (wifiLock!!.isHeld) {
                wifiLock!!.release()
            }
        }
    }

    override fun onRebind(intent: Intent) {
    }

    /**
     * Returns this instance directly, so it serves only clients bound from the same process.
     */
    inner class LocalBinder : Binder() {

        fun getService(): RadioService {
            return this@RadioService
        }

    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances and outlives the service; "Live
         * Radio" shows until the first ICY entry arrives.
         */
        var title: String? = "Live Radio"

        /**
         * These action strings are compared with intent actions in onStartCommand, ignoring case.
         */
        val ACTION_PLAY = "com.sampleradio.radio.player.ACTION_PLAY"

        val ACTION_PAUSE = "com.sampleradio.radio.player.ACTION_PAUSE"

        val ACTION_STOP = "com.sampleradio.radio.player.ACTION_STOP"
    }
}

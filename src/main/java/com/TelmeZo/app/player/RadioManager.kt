/*
 * Gives the app one RadioManager that binds to RadioService and forwards playback calls to it. The
 * bound service is stored in the companion object once the connection reports in, and every
 * control method reaches it through that field. Most calls throw while service is null, so binding
 * must have completed first, whereas progress and duration return 0. stopRadio takes down the
 * service's foreground state and stops it.
 */
package com.TelmeZo.app.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import org.greenrobot.eventbus.EventBus

class RadioManager private constructor(context: Context) {
    private val context: Context = context
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, iBinder: IBinder) {
            // Set asynchronously after bindService; onServiceDisconnected leaves it in place, so
            // service keeps the last instance.
            service = (iBinder as RadioService.LocalBinder).getService()
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }
    private var serviceBound = false
    fun isPlaying(): Boolean {
       return service!!.isPlaying
    }

   /**
    * Reads the service's duration property and throws without a service, unlike duration(), which
    * falls back to 0.
    */
   fun getPlayerDuration(): Long? {
       return service!!.duration
   }

    fun playOrPause(streamUrl: String) {
        service!!.playOrPause(streamUrl)
    }

    fun pause() {
        service!!.pause()
    }

    fun play() {
        service!!.playFromPause()
    }

    fun skipForward30() {
        service!!.skipForward30()
    }

    fun skipBack30() {
        service!!.skipBackwards30()
    }

    fun seek(progressPosition: Int) {
        service!!.seek(progressPosition.toLong())
    }

    fun progress(): Long {
        return if (service != null) service!!.progress() else 0
    }

    fun duration(): Long {
        return if (service != null) service!!.duration() else 0
    }

    fun nowPlayingStreamTitle(): String {
        return service!!.nowStreaming
    }

    fun bind() {
        val intent = Intent(context, RadioService::class.java)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        // bindService connects later, so this posts the current status only when an earlier
        // connection already set service.
        if (service != null) {
            EventBus.getDefault().post(service!!.status)
        }
    }

    fun unbind() {
        try {
            context.unbindService(serviceConnection)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopRadio() {
        if (service != null) {
            // Playback stops here; the system calls the service's onDestroy itself once it is
            // stopped and unbound.
            service!!.stopForeground(true)
            service!!.stopSelf()
            service!!.stop()
        }
    }

    companion object {
        var service: RadioService? = null
            private set
        private var instance: RadioManager? = null
        /**
         * The first caller's context is kept for the lifetime of the singleton; contexts passed in
         * later calls are ignored.
         */
        fun with(context: Context): RadioManager {
            if (instance == null) {
                instance = RadioManager(context)
            }
            return instance!!
        }
    }
}

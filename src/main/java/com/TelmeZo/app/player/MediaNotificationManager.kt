/*
 * Builds and shows the foreground media notification for RadioService: title and text from
 * plShowName and plEpisodeTitle, the logo, a play or pause button and a stop button sent back to
 * RadioService as intents, and a tap that opens MainActivity. startNotify makes the service
 * foreground with the built notification. changeTitle rebuilds it from the service's current
 * status and posts it under the same ID. cancelNotify removes it along with the foreground state.
 * getNotification needs the service's mediaSession to be set before it runs.
 */
package com.TelmeZo.app.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.TelmeZo.app.MainActivity
import com.TelmeZo.app.R
import com.TelmeZo.app.nowPlayingURL
import com.TelmeZo.app.plEpisodeTitle
import com.TelmeZo.app.plShowName

class MediaNotificationManager(private val service: RadioService) {
    private val resources: Resources = service.resources
    private val strAppName: String = resources.getString(R.string.app_name)
    private val strLiveBroadcast: String = resources.getString(R.string.live_broadcast)
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(
        service
    )
    /**
     * Channel ID the builder posts to; on Android 8 and later it must match the channel created in
     * getNotification, or the notification is not shown.
     */
    private val PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID"
    private val PRIMARY_CHANNEL_NAME = "PRIMARY"

    fun startNotify(playbackStatus: String) {
        // NOTIFICATION_ID is shared with changeTitle's notify and getNotification's cancel, so all
        // three act on the same notification.
        service.startForeground(NOTIFICATION_ID, getNotification(playbackStatus).build())
    }

    fun getNotification(playbackStatus: String): NotificationCompat.Builder {
        val notificationAction = android.R.drawable.stat_sys_headset
        val bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.logo)
        val icon: Int //play or pause button
        val resumeIntent = Intent(service, RadioService::class.java)
        resumeIntent.action = RadioService.ACTION_PAUSE
        // RadioService stops on an intent without "audioUrl", so play and pause carry what plays.
        resumeIntent.putExtra("audioUrl", nowPlayingURL)
        // Each PendingIntent gets its own request code (0 to 3), so pause, play, stop and
        // open-activity stay separate; play and pause update theirs to what plays now.
        var playPauseAction = PendingIntent.getService(service, 1, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Only a status equal to PLAYBACK_STATUS PAUSED shows the play button, sending ACTION_PLAY
        // with request code 2; every other status shows pause, sending ACTION_PAUSE with request
        // code 1.
        if (playbackStatus == PlaybackStatus.PAUSED) {
            icon = R.drawable.ic_play
            resumeIntent.action = RadioService.ACTION_PLAY
            playPauseAction = PendingIntent.getService(service, 2, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            icon = R.drawable.ic_pause
        }
        //stop button
        val stopIntent = Intent(service, RadioService::class.java)
        stopIntent.action = RadioService.ACTION_STOP
        // Stop needs no extras, so its intent is fixed and serves both the stop button and the
        // MediaStyle cancel button below.
        val stopAction = PendingIntent.getService(service, 3, stopIntent, 0)
        //open activity if pressed
        val intent = Intent(service, MainActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pendingIntent = PendingIntent.getActivity(service, 0, intent, 0)
        // Removes the notification currently shown under NOTIFICATION_ID, so each rebuild clears
        // the old one until the caller posts the new one.
        notificationManager.cancel(NOTIFICATION_ID)
        // Channels exist only from Android 8; creating a channel whose ID already exists does not
        // make a second one, so doing this on every rebuild keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemNotificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                PRIMARY_CHANNEL,
                PRIMARY_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            systemNotificationManager.createNotificationChannel(notificationChannel)
        }
        // On Android 8 and later the channel's low importance decides how the notification
        // interrupts, and PRIORITY_HIGH only takes effect on older versions.
        val builder = NotificationCompat.Builder(service, PRIMARY_CHANNEL)
            .setAutoCancel(false)
            .setContentTitle(plShowName)
            .setContentText(plEpisodeTitle)
            .setLargeIcon(bitmap)
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(notificationAction)
            .addAction(icon, "pause", playPauseAction)
            .addAction(R.drawable.ic_stop, "stop", stopAction)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
        // Compact view shows actions 0 (play or pause) and 1 (stop), in the order they were added
        // above; mediaSession!! throws if the service has no session yet.
        builder.setStyle(
            MediaStyle()
                .setMediaSession(service.mediaSession!!.getSessionToken())
                .setShowActionsInCompactView(0, 1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopAction)
        )
        return builder
    }

    /**
     * Passes the service's status, so a title that arrives while paused keeps the play button.
     */
    fun changeTitle(title: String) {
        // The title is only logged; the text still comes from plShowName and plEpisodeTitle, and
        // status!! throws if the service has no status yet.
        Log.e("Notification", title)
        val notification = getNotification(service.status!!).build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun cancelNotify() {
        // Passing true also removes the notification that startNotify attached to the service.
        service.stopForeground(true)
    }

    companion object {
        /**
         * Read-only from outside, so startForeground, notify and cancel always use the same ID.
         */
        var NOTIFICATION_ID = 555
            private set
    }
}

/*
 * Sets up the application process. It registers two notification channels, one high and one low
 * importance, then installs MultiDex. The CHANNEL_1_ID and CHANNEL_2_ID constants are the ids a
 * notification must name to land in one of these channels.
 */
package com.TelmeZo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

class App : MultiDexApplication() {
    companion object {
        const val CHANNEL_1_ID = "channel1"
        const val CHANNEL_2_ID = "channel2"
    }

    override fun onCreate() {
        super.onCreate()

        createNotificationChannels()
        MultiDex.install(this);
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26 on. Older devices skip this block and have
        // no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel1 = NotificationChannel(
                CHANNEL_1_ID,
                "Channel 1",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel1.description = "This is Channel 1"

            val channel2 = NotificationChannel(
                CHANNEL_2_ID,
                "Channel 2",
                NotificationManager.IMPORTANCE_LOW
            )
            channel2.description = "This is Channel 2"

            val manager = getSystemService(
                NotificationManager::class.java
            )
            // This runs on every launch. Registering an id that already exists only refreshes its
            // name and description and keeps its importance, so a new importance needs a new id.
            manager.createNotificationChannel(channel1)
            manager.createNotificationChannel(channel2)
        }
    }
}

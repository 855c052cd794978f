package com.TelmeZo.app.player

/**
 * The player states RadioService keeps in its String status, posts on EventBus and hands to
 * MediaNotificationManager. Each value differs from the RadioService ACTION_ strings.
 */
object PlaybackStatus {
    const val IDLE = "IDLE"
    const val LOADING = "LOADING"
    const val PLAYING = "PLAYING"
    const val PAUSED = "PAUSED"
    const val STOPPED = "STOPPED"
}

// Stand-in for the android-youtube-player library's AbstractYouTubePlayerListener, written from
// this app's calls only: the app overrides onReady, which the stand-in view calls when the
// listener is added.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

abstract class AbstractYouTubePlayerListener {
    open fun onReady(youTubePlayer: YouTubePlayer) {}
}

// Stand-in for the android-youtube-player library's YouTubePlayer, written from this app's
// calls only. No video is fetched or rendered: cueVideo just records the video id, which tests
// read through cuedVideoId.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player

class YouTubePlayer {
    var cuedVideoId: String? = null
        private set

    fun cueVideo(videoId: String, startSeconds: Float) {
        cuedVideoId = videoId
    }
}

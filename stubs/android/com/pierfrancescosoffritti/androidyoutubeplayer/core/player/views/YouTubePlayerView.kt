// Stand-in for the android-youtube-player library's YouTubePlayerView, written from this app's
// calls only. A plain empty FrameLayout usable from XML: it renders no video. Each listener
// added gets this view's YouTubePlayer through onReady at once (synchronously), so a test can
// read the cued video id. The fullscreen state is a flag; the UI controller keeps the
// fullscreen-button listener.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class YouTubePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    class PlayerUiController internal constructor() {
        private var fullscreenButtonShown = false
        private var fullScreenButtonClickListener: View.OnClickListener? = null

        fun showFullscreenButton(show: Boolean): PlayerUiController {
            fullscreenButtonShown = show
            return this
        }

        fun setFullScreenButtonClickListener(listener: View.OnClickListener): PlayerUiController {
            fullScreenButtonClickListener = listener
            return this
        }
    }

    /** The one player this view hands to its listeners. */
    private val player = YouTubePlayer()
    val playerUiController = PlayerUiController()

    private var fullScreen = false

    /** The video id cued on this view's player, if any. */
    val cuedVideoId: String?
        get() = player.cuedVideoId

    fun addYouTubePlayerListener(listener: AbstractYouTubePlayerListener): Boolean {
        listener.onReady(player)
        return true
    }

    fun isFullScreen(): Boolean = fullScreen

    fun enterFullScreen() {
        fullScreen = true
    }

    fun exitFullScreen() {
        fullScreen = false
    }

    fun release() {}
}

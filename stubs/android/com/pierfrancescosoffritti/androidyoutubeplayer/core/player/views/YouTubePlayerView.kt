// Stand-in for the android-youtube-player library's YouTubePlayerView, written from this app's
// calls only. A plain empty FrameLayout usable from XML: it renders no video. Each listener
// added gets this view's YouTubePlayer through onReady at once (synchronously), so a test can
// read player.cuedVideoId. The fullscreen state is a flag; the UI controller keeps the
// fullscreen-button listener and whether the button is shown, and performFullScreenButtonClick()
// lets a test press that button.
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

    class PlayerUiController internal constructor(private val view: YouTubePlayerView) {
        var fullscreenButtonShown: Boolean = false
            private set
        var fullScreenButtonClickListener: View.OnClickListener? = null
            private set

        fun showFullscreenButton(show: Boolean): PlayerUiController {
            fullscreenButtonShown = show
            return this
        }

        fun setFullScreenButtonClickListener(listener: View.OnClickListener): PlayerUiController {
            fullScreenButtonClickListener = listener
            return this
        }

        /** For tests: presses the fullscreen button if it is shown and has a listener. */
        fun performFullScreenButtonClick(): Boolean {
            val listener = fullScreenButtonClickListener
            if (!fullscreenButtonShown || listener == null) return false
            listener.onClick(view)
            return true
        }
    }

    /** The one player this view hands to its listeners. */
    val player = YouTubePlayer()
    val playerUiController = PlayerUiController(this)

    private var fullScreen = false
    var released: Boolean = false
        private set

    /** The video id cued on this view's player, if any. */
    val cuedVideoId: String?
        get() = player.cuedVideoId

    fun addYouTubePlayerListener(listener: AbstractYouTubePlayerListener): Boolean {
        if (released) return false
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

    fun release() {
        released = true
    }
}

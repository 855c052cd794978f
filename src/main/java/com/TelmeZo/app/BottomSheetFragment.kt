package com.TelmeZo.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.TelmeZo.app.player.RadioManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The player sheet for an episode: what plays (from the shared pl* values), play/pause, 30 s back
 * and forward, and a seek bar that follows the player every 500 ms while the sheet is shown.
 */
class BottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var radioManager: RadioManager
    private var rootView: View? = null
    private val handler = Handler(Looper.getMainLooper())

    // Re-posts itself every 500 ms between onResume and onPause.
    private val updater = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 500)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_player, container, false)
        rootView = view
        radioManager = RadioManager.with(view.context)

        view.findViewById<TextView>(R.id.sheetEpisodeTitle).text = plEpisodeTitle
        view.findViewById<TextView>(R.id.sheetShowName).text = plShowName
        view.findViewById<TextView>(R.id.sheetDescription).text = plEpisodeDescription
        Glide.with(this).load(plArtworkURL).into(view.findViewById<ImageView>(R.id.sheetArtwork))

        view.findViewById<ImageButton>(R.id.sheetPlayPause).setOnClickListener {
            // The RadioManager calls use service!!, so nothing happens before the service connects.
            if (RadioManager.service != null) {
                if (radioManager.isPlaying()) {
                    radioManager.pause()
                    view.findViewById<ImageButton>(R.id.sheetPlayPause).setImageResource(R.drawable.playbutton2)
                } else {
                    radioManager.play()
                    view.findViewById<ImageButton>(R.id.sheetPlayPause).setImageResource(R.drawable.pausebutton2)
                }
            }
        }

        view.findViewById<Button>(R.id.sheetBack30).setOnClickListener {
            if (playerReady()) {
                radioManager.skipBack30()
                updateProgress()
            }
        }

        view.findViewById<Button>(R.id.sheetForward30).setOnClickListener {
            if (playerReady()) {
                radioManager.skipForward30()
                updateProgress()
            }
        }

        view.findViewById<SeekBar>(R.id.sheetSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the user's moves seek; the updater's own progress changes do not.
                if (fromUser && playerReady()) {
                    radioManager.seek(progress)
                    view.findViewById<TextView>(R.id.sheetElapsed).text = formatTime(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        updateProgress()
        return view
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(updater)
        handler.post(updater)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(updater)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(updater)
        rootView = null
        super.onDestroyView()
    }

    // RadioService.progress(), seek and the skips use its player with !!; duration() is 0 while
    // there is no service or no player, so a non-zero duration means they are safe to call.
    private fun playerReady(): Boolean {
        return RadioManager.service != null && radioManager.duration() != 0L
    }

    // Sets the seek bar, the elapsed and total times and the play/pause icon from the player.
    private fun updateProgress() {
        val view = rootView ?: return
        var duration = 0L
        var progress = 0L
        if (playerReady()) {
            // An unknown duration comes back negative; it shows as 0.
            duration = radioManager.duration().coerceAtLeast(0)
            progress = radioManager.progress().coerceIn(0, duration)
        }
        val seekBar = view.findViewById<SeekBar>(R.id.sheetSeekBar)
        seekBar.max = duration.toInt()
        seekBar.progress = progress.toInt()
        view.findViewById<TextView>(R.id.sheetElapsed).text = formatTime(progress)
        view.findViewById<TextView>(R.id.sheetDuration).text = formatTime(duration)

        val playing = RadioManager.service != null && radioManager.isPlaying()
        view.findViewById<ImageButton>(R.id.sheetPlayPause)
            .setImageResource(if (playing) R.drawable.pausebutton2 else R.drawable.playbutton2)
    }

    // Milliseconds as mm:ss; minutes run past 59 for long episodes.
    private fun formatTime(millis: Long): String {
        val seconds = millis / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}

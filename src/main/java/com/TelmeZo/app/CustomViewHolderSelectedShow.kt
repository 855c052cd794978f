/*
 * Turns a tap on an episode row into playback or a subscription prompt. A swipe-aware touch
 * listener calls tapped() only for a touch that ends without a swipe. tapped() chooses an audio
 * URL from the episode's exclusive flag and the stored paidSubscription flag. It then sets the
 * now-playing values, starts RadioService with ACTION_PLAY and saves the episode details under
 * "last played" preference keys. Finally it shows the bottom player sheet, or opens
 * ExclusiveContentActivity when exclusive content is not paid for.
 */
package com.TelmeZo.app

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.TelmeZo.app.player.RadioService

/**
 * The episode can be null or set later. The two lateinit fields are assigned only inside tapped(),
 * so reading them before the first tap throws.
 */
class CustomViewHolderSelectedShow(val view: View,  var episode : Episodes?= null): RecyclerView.ViewHolder(view) {

    lateinit var preferenceProvider: PreferenceProvider
    lateinit var APICall: APICalls

    init {
        view.setOnTouchListener(object: OnSwipeTouchListener() {
            // A touch that ends without a swipe is a tap.
            override fun onTouch(event: MotionEvent): Boolean {
                val swiped = super.onTouch(event)
                // Only ACTION_UP can count as a tap, so down and move events never start playback,
                // and a gesture the parent handler reports as a swipe is skipped.
                if (event.action == MotionEvent.ACTION_UP && !swiped) tapped()
                return swiped
            }
            override fun onSwipeRight() {
                println("Right")
            }
            override fun onSwipeLeft() {
                println("Left")
            }
        })

    }

    companion object{
        val audioUrl = "audioURL"
    }


    /**
     * For example, exclusive "FALSE" with no paid subscription plays epAudioUrl, while "TRUE" with
     * no subscription opens ExclusiveContentActivity. A null episode or any value other than
     * "FALSE" takes the exclusive branch. Each field read with !! must be non-null, or a
     * NullPointerException is thrown partway through.
     */
    fun tapped() {
        preferenceProvider = PreferenceProvider(view.context)
        APICall = APICalls(view.context)

        // Non-exclusive episodes play for everyone; exclusive ones need a paid subscription
        if(episode?.exclusive == "FALSE") {
            // Anything other than true counts as unpaid, so even free episodes switch to
            // subscriptionAudioUrl for subscribers.
            if(preferenceProvider.getBool("paidSubscription") == true){
                lastPlayedTime = preferenceProvider.getInt(episode?.subscriptionAudioUrl!!) //last played position of this audio
                nowPlayingURL = episode?.subscriptionAudioUrl!!
                plArtworkURL = episode?.epArtUrl!!
                plEpisodeTitle = episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!
                // The service gets the same URL that was just used as the resume-position key, so
                // the stored position matches the audio that is started.
                val serviceIntent = Intent(view.context, RadioService::class.java)
                serviceIntent.putExtra("audioUrl", episode?.subscriptionAudioUrl)
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)

                preferenceProvider.putString("last played audio", episode?.subscriptionAudioUrl!!)

                println("Playing subscription audio")
            }else {
                lastPlayedTime = preferenceProvider.getInt(episode?.epAudioUrl!!) //last played position of this audio
                nowPlayingURL = episode?.epAudioUrl!!
                plArtworkURL = episode?.epArtUrl!!
                plEpisodeTitle = episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!
                val serviceIntent = Intent(view.context, RadioService::class.java)
                serviceIntent.putExtra("audioUrl", episode?.epAudioUrl)
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)

                preferenceProvider.putString("last played audio", episode?.epAudioUrl!!)
                println("Playing normal audio")
            }

            // These writes run after either free-episode branch, so both audio choices record the
            // same metadata.
            preferenceProvider.putString("last played episode", episode?.epTitle!!)
            preferenceProvider.putString("last played host", episode?.hostName!!)
            preferenceProvider.putString("last played show", episode?.showName!!)
            preferenceProvider.putString("last played artwork", episode?.epArtUrl!!)
            preferenceProvider.putString("last played description", episode?.epDescription!!)
            justOpened = false
            // The view's context must be an AppCompatActivity, or the cast throws
            // ClassCastException.
            val bottomPlayer = BottomSheetFragment()
            (view.context as AppCompatActivity).supportFragmentManager.let { supportFragment  ->
                bottomPlayer.show(supportFragment, bottomPlayer.tag)
            }
        }else{
            // Exclusive episodes play only the subscription audio, and the steps match the paid
            // free-episode path.
            if(preferenceProvider.getBool("paidSubscription") == true){
                lastPlayedTime = preferenceProvider.getInt(episode?.subscriptionAudioUrl!!) //last played position of this audio
                nowPlayingURL = episode?.subscriptionAudioUrl!!
                plArtworkURL = episode?.epArtUrl!!
                plEpisodeTitle = episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!
                println("Playing subscription audio")

                val serviceIntent = Intent(view.context, RadioService::class.java)
                serviceIntent.putExtra("audioUrl", episode?.subscriptionAudioUrl)
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)

                preferenceProvider.putString("last played audio", episode?.subscriptionAudioUrl!!)
                preferenceProvider.putString("last played episode", episode?.epTitle!!)
                preferenceProvider.putString("last played host", episode?.hostName!!)
                preferenceProvider.putString("last played show", episode?.showName!!)
                preferenceProvider.putString("last played artwork", episode?.epArtUrl!!)
                preferenceProvider.putString("last played description", episode?.epDescription!!)
                justOpened = false
                val bottomPlayer = BottomSheetFragment()
                (view.context as AppCompatActivity).supportFragmentManager.let { supportFragment  ->
                    bottomPlayer.show(supportFragment, bottomPlayer.tag)
                }

            }else{
                // Unpaid users get the exclusive-content screen instead, and no playback state or
                // preferences are changed.
                val intent = Intent(view.context, ExclusiveContentActivity::class.java)
                view.context.startActivity(intent)
            }
        }
    }

    /**
     * Replaces whatever is in fragmentContainer of the host activity. commit() schedules the
     * change rather than running it at once.
     */
    fun loadFragment(fragment: Fragment){
        val manager = (view.context as AppCompatActivity).supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }

}

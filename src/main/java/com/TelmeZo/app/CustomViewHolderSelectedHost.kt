/*
 * Binds one episode row of a RecyclerView and turns a tap on it into playback or a redirect. A
 * touch listener separates taps from swipes and sends taps to tapped(), which picks the audio URL
 * from the episode's exclusive flag and the stored paidSubscription flag. To play, it fills the
 * shared now-playing globals, starts RadioService with an ACTION_PLAY intent, records the episode
 * under the "last played" preference keys and opens a BottomSheetFragment. Otherwise it opens
 * ExclusiveContentActivity. loadFragment swaps a fragment into the host activity's container.
 */
package com.TelmeZo.app

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.TelmeZo.app.player.RadioService

@Suppress("PrivatePropertyName", "PropertyName")
class CustomViewHolderSelectedHost constructor(val view: View, var episode: Episodes? = null) :
    RecyclerView.ViewHolder(view) {
    /**
     * Built fresh from the view's context at the start of each tapped() call; reading it before
     * the first tap throws UninitializedPropertyAccessException.
     */
    lateinit var preferenceProvider: PreferenceProvider
    lateinit var APICall: APICalls
    companion object {
        val audioUrl = "audioURL"
    }
    init {
        // A touch that ends without a swipe is a tap and calls tapped() once; every event goes to
        // the superclass's swipe handling.
        view.setOnTouchListener(object : OnSwipeTouchListener() {
            override fun onTouch(event: MotionEvent): Boolean {
                val swiped = super.onTouch(event)
                // Only ACTION_UP counts, so the tap fires when the finger lifts, not when it
                // lands.
                if (event.action == MotionEvent.ACTION_UP && !swiped) tapped()
                return swiped
            }

            // Swipes in either direction only log to stdout and change nothing.
            override fun onSwipeLeft() {
                println("Left")
            }

            override fun onSwipeRight() {
                println("Right")
            }

        })
    }


    fun tapped() {

        preferenceProvider = PreferenceProvider(view.context)
        APICall = APICalls(view.context)
        // This is an exact, case-sensitive match: a null episode, a null flag or any other text
        // such as "false" takes the exclusive branch below.
        if (episode?.exclusive == "FALSE") {
            if (preferenceProvider.getBool("paidSubscription"))
            {
                // The stored int is keyed by the audio URL itself, so each URL keeps its own value
                // for lastPlayedTime.
                lastPlayedTime = preferenceProvider.getInt(episode?.subscriptionAudioUrl!!)
                // The now-playing globals are set before the service is started, so they already
                // describe this episode when the play intent is sent.
                nowPlayingURL = episode?.subscriptionAudioUrl!!
                plArtworkURL = episode?.epArtUrl!!
                plEpisodeTitle = episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!
                val serviceIntent = Intent(view.context, RadioService::class.java)
                serviceIntent.putExtra("audioUrl", episode?.subscriptionAudioUrl)
                // The intent carries the chosen URL under "audioUrl", the ACTION_PLAY action and a
                // "status" extra of the string "true".
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)
                preferenceProvider.putString("last played audio",episode?.subscriptionAudioUrl!!)
                println("Playing subscription audio")
            } else {
                lastPlayedTime = preferenceProvider.getInt(episode?.epAudioUrl!!)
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
                preferenceProvider.putString("last played audio",episode?.epAudioUrl!!)
                println("Playing normal audio")
            }
            // These five keys are written on both the paid and the unpaid free-episode paths,
            // after the branch-specific audio URL.
            preferenceProvider.putString("last played episode",episode?.epTitle!!)
            preferenceProvider.putString("last played host",episode?.hostName!!)
            preferenceProvider.putString("last played show",episode?.showName!!)
            preferenceProvider.putString("last played artwork",episode?.epArtUrl!!)
            preferenceProvider.putString("last played description",episode?.epDescription!!)

            justOpened = false
            val bottomSheetFragment = BottomSheetFragment()
            // The cast requires the row's context to be an AppCompatActivity; any other context
            // throws ClassCastException here.
            bottomSheetFragment.show((view.context as AppCompatActivity).supportFragmentManager, bottomSheetFragment.tag)

        } else {
            // Exclusive episodes play only for paid subscribers, and always from the subscription
            // URL.
            if (preferenceProvider.getBool("paidSubscription"))
            {

                lastPlayedTime = preferenceProvider.getInt(episode?.subscriptionAudioUrl!!)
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
                preferenceProvider.putString("last played audio",episode?.subscriptionAudioUrl!!)
                preferenceProvider.putString("last played episode",episode?.epTitle!!)
                preferenceProvider.putString("last played host",episode?.hostName!!)
                preferenceProvider.putString("last played show",episode?.showName!!)
                preferenceProvider.putString("last played artwork",episode?.epArtUrl!!)
                preferenceProvider.putString("last played description",episode?.epDescription!!)

                justOpened = false
                val bottomSheetFragment = BottomSheetFragment()
                bottomSheetFragment.show((view.context as AppCompatActivity).supportFragmentManager, bottomSheetFragment.tag)
            }else{
                // Unpaid users on an exclusive episode get no playback and no preference writes;
                // only the activity is launched.
                val intent = Intent(view.context, ExclusiveContentActivity::class.java)
                view.context.startActivity(intent)
            }

        }
    }


    /**
     * Replaces whatever is in the host activity's fragmentContainer with the given fragment;
     * commit() schedules the change rather than applying it at once.
     */
    fun loadFragment(fragment: Fragment) {
        // load fragment
        val transaction = (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.fragmentContainer,
            fragment
        )
        transaction.commit()

    }

}

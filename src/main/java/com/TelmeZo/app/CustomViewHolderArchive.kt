/*
 * Binds one archive episode row to its actions: play or pause through the shared radio player,
 * toggle the episode in a favourites string set, open its video URL, and download or delete its
 * audio in the public Downloads folder. Each handler reads the mutable episode field at tap time
 * and picks the subscription or regular audio URL from the paidSubscription flag. Playback and
 * downloads coordinate through shared top-level variables, nowPlayingURL, the pl metadata and the
 * sig download state, not through fields of this class. A downloaded file is named after the URL's
 * last path segment, and play and download both use that name to find a local copy.
 */
package com.TelmeZo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.TelmeZo.app.player.RadioManager
import com.TelmeZo.app.player.RadioService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import zlc.season.rxdownload4.download
import zlc.season.rxdownload4.file

/**
 * episode starts as null and every handler dereferences it with !!, so it must be set before any
 * button is tapped or the tap throws a NullPointerException.
 */
class CustomViewHolderArchive(val view:View, var episode: Episodes?=null): RecyclerView.ViewHolder(view) {
    /**
     * Assigned only when download() starts a transfer; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var disposable: Disposable
    /**
     * The "faves" preferences file keeps the favourites under the single key "fave list".
     */
    val sharedPreferences = view.context.getSharedPreferences("faves", Context.MODE_PRIVATE)
    /**
     * tapped() replaces both this and APICall with fresh instances on every call.
     */
    var preferenceProvider = PreferenceProvider(view.context)
    var APICall = APICalls(view.context)
    var radioManager = RadioManager.with(view.context)
    init {
        // Swiping right on a row closes the list's activity, back to the archive menu that opened it.
        view.setOnTouchListener(object : OnSwipeTouchListener() {
            override fun onSwipeRight() {
                (view.context as AppCompatActivity).finish()
                System.out.println("Right")
            }
        })
        view.findViewById<ImageButton>(R.id.playButton).setOnClickListener {
            // Read on each tap, so a subscription change takes effect without rebinding the row.
            val subscribed = preferenceProvider.getBool("paidSubscription")
            val usedAudio: String
            if (subscribed == true) {
                // The !! throws if the episode or the chosen URL is null.
                usedAudio = episode?.subscriptionAudioUrl!!
            } else {
                usedAudio = episode?.epAudioUrl!!
            }
            // This pauses only when the shared nowPlayingURL equals this row's chosen URL, or the
            // downloaded copy of it that tapped() plays instead. Any other state starts this
            // episode through tapped().
            val local = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + Uri.parse(usedAudio).lastPathSegment
            if (radioManager.isPlaying() && (nowPlayingURL == usedAudio || nowPlayingURL == local)){
                radioManager.pause()
                // Only the icon changes here; nowPlayingURL keeps this episode, so the next tap
                // resumes it through tapped().
                view.findViewById<ImageButton>(R.id.playButton).setImageResource(R.drawable.exo_icon_circular_play)

            }
            else{
                tapped()
                // The pause icon is set even when tapped() only opens the exclusive-content screen
                // without playing.
                view.findViewById<ImageButton>(R.id.playButton).setImageResource(R.drawable.exo_icon_pause)

            }

        }
        view.findViewById<ImageButton>(R.id.faveButton).setOnClickListener {
            // Favourites are keyed by the regular epAudioUrl even for subscribers, so the heart
            // state does not depend on the subscription.
            val audio = episode?.epAudioUrl!!
            val faveList =  sharedPreferences.getStringSet("fave list", setOf("",""))
            // The set returned by getStringSet must not be changed in place, so edits go to a
            // mutable copy that is written back as a new set.
            val faveMutableList = faveList?.toMutableList()
            if(faveList?.contains(audio) == true){
                faveMutableList?.remove(audio)
                val editor = sharedPreferences.edit()
                // commit() removes the key synchronously before apply() stores the smaller set
                // under the same key.
                editor.remove("fave list")
                editor.commit()
                view.findViewById<ImageButton>(R.id.faveButton).setImageResource(R.drawable.heart_empty)
                val faveListUpdated = faveMutableList?.toSet()
                sharedPreferences.edit().putStringSet("fave list", faveListUpdated).apply()
                val returnedList = sharedPreferences.getStringSet("fave list", setOf("",""))
                println(returnedList)
            }
            else{
                // Adding to the copy and saving it marks the episode as a favourite.
                faveMutableList!!.add(audio)
                val faveListUpdated = faveMutableList.toSet()
                sharedPreferences.edit().putStringSet("fave list", faveListUpdated).apply()
                view.findViewById<ImageButton>(R.id.faveButton).setImageResource(R.drawable.heart_filled)
                val returnedList = sharedPreferences.getStringSet("fave list", setOf("",""))
                println(returnedList)
            }

        }
        view.findViewById<ImageButton>(R.id.liveVideo).setOnClickListener {
            // The URL goes to whatever activity handles ACTION_VIEW; if none does, startActivity
            // throws ActivityNotFoundException.
            val videoURL = episode?.videoUrl!!
            val uri: Uri = Uri.parse(videoURL)
            val videoIntent: Intent = Intent(Intent.ACTION_VIEW, uri)
            view.context.startActivity(videoIntent)
        }

        view.findViewById<ImageButton>(R.id.downloadButton).setOnClickListener {
            println(episode?.exclusive)
            // Any value other than exactly "TRUE", null included, counts as free to download;
            // exclusive episodes need the paid flag, or the exclusive-content screen opens
            // instead.
            if(episode?.exclusive!="TRUE") {
                download()
            }else if(preferenceProvider.getBool("paidSubscription")){
                download()
            }else{
                val intent = Intent(view.context, ExclusiveContentActivity::class.java)
                view.context.startActivity(intent)
            }

        }
    }



    /**
     * Works as a toggle on the file in Downloads: an existing file is deleted and the cloud icon
     * comes back, otherwise the audio is fetched. The shared sigIsDownloading flag lets only one
     * row download at a time.
     */
    private fun download() {
        val subscribed = preferenceProvider.getBool("paidSubscription")
        // The row may be rebound to another episode while the download runs.
        val downloading = episode
        var usedAudio: String
        if (subscribed==true){
            usedAudio = episode?.subscriptionAudioUrl!!
        }else{
            usedAudio = episode?.epAudioUrl!!
        }
        val uri: Uri = Uri.parse(usedAudio)
        val fileName =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + uri.lastPathSegment
        val destinationFolder = (view.context.getExternalFilesDir(null)).toString()
        println(destinationFolder)

        // A second row tapped while a transfer runs gets the toast at the end instead of starting
        // another download.
        if (sigIsDownloading == false) {
            if (File(fileName).exists()) {
                File(fileName).delete()
                view.findViewById<ImageButton>(R.id.downloadButton)
                    .setImageResource(R.drawable.ic_cloud_download_white_24dp)

            } else {
                val imageview = view.findViewById<ImageButton>(R.id.downloadButton)
                bounce(imageview)
                // Set before subscribing so any other row sees the busy flag at once;
                // sigDownloadUrl records which URL is in flight.
                sigIsDownloading = true
                sigDownloadUrl = usedAudio


                val progressView = view.findViewById<TextView>(R.id.downloadProgress)
                progressView.visibility = View.VISIBLE
                // The dimmed artwork and the visible percentage mark the row as downloading until
                // onComplete or onError restores them.
                view.findViewById<ImageView>(R.id.mainImage).alpha = 0.5f
                // download() here is the rxdownload4 extension on the URL string; observeOn moves
                // the callbacks to the main thread because they update views. onNext also copies
                // the percentage into sigDownloadProgress.
                val flowable = usedAudio.download().observeOn(AndroidSchedulers.mainThread())
                // On completion the row resets its dimming and progress, shows the delete icon,
                // and records a "download" stat for the episode downloaded; on an error it resets
                // them too.
                disposable = flowable.subscribeBy(
                    onError = {
                        sigIsDownloading = false
                        println(it)
                        view.findViewById<ImageView>(R.id.mainImage).alpha = 1.0f
                        view.findViewById<TextView>(R.id.downloadProgress).visibility = View.GONE
                        bounceStop(view.findViewById<ImageButton>(R.id.downloadButton))
                        Toast.makeText(view.context, "Something went wrong with your download. You might need to check your data connection",  Toast.LENGTH_LONG).show()
                    },
                    onNext = {
                        view.findViewById<TextView>(R.id.downloadProgress).setText(it.percentStr())
                        sigDownloadProgress = it.percentStr()

                    },
                    onComplete = {
                        view.findViewById<ImageView>(R.id.mainImage).alpha = 1.0f
                        val progressView = view.findViewById<TextView>(R.id.downloadProgress)
                        progressView.visibility = View.GONE
                        sigDownloadProgress = ""
                        bounceStop(view.findViewById<ImageButton>(R.id.downloadButton))
                        val url = usedAudio
                        val path = url.file()
                        println(path)
                        view.findViewById<ImageButton>(R.id.downloadButton)
                            .setImageResource(R.drawable.ic_delete_40dp)
                        sigIsDownloading = false
                        APICall.postAPlay(downloading?.uploadDate!!,"download",preferenceProvider.getBool("paidSubscription"))
                    }
                )
            }

        } else {
            // The delete branch above runs only when no download is active, so an existing file
            // cannot be removed during a transfer.
            Toast.makeText(view.context, "Sorry, another episode is currently downloading. Try again when it has finished.", Toast.LENGTH_LONG).show()
        }
    }

    private fun bounce(animateme: View) {
        // The bounce animation runs on the download button while a transfer is in progress.
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.bounce)
        animateme.startAnimation(animation)
    }
    private fun bounceStop(animateme: View) {
        // stopbounce is started on the same button to replace the running bounce when a download
        // ends or fails.
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.stopbounce)
        animateme.startAnimation(animation)
    }
    /**
     * Replaces the content of fragmentContainer; the view's context must be an AppCompatActivity,
     * or the cast throws ClassCastException.
     */
    fun loadFragment(fragment: Fragment) {
        // load fragment
        val transaction = (view.context as AppCompatActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }
    /**
     * Starts playback of the row's episode: it resolves the URL, switches to a local copy if one
     * exists, checks exclusivity, fills the shared now-playing state, starts RadioService, saves
     * "last played" details, may post a play stat and shows the player sheet.
     */
    private fun tapped(){
        // instantiates a new shared preference provider and API client
        preferenceProvider = PreferenceProvider(view.context)
        APICall = APICalls(view.context)
        var usedAudio: String
        if (preferenceProvider.getBool("paidSubscription")==true){
            usedAudio = episode?.subscriptionAudioUrl!!
        }else{
            usedAudio = episode?.epAudioUrl!!
        }
        // then checks if audio is downloaded:
        val uri: Uri = Uri.parse(usedAudio)
        val fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+uri.lastPathSegment
        // A downloaded copy is preferred over streaming, and from here on usedAudio holds the
        // local path.
        if(File(fileName).exists()){
            usedAudio = fileName
        }

        // Only the exact string "FALSE" counts as not exclusive here, so null or any other value
        // goes to the exclusive branch, unlike the download button's test against "TRUE".
        if(episode?.exclusive == "FALSE"){
            // episode isn't exclusive
            if(preferenceProvider.getBool("paidSubscription")==true){
                // The saved position is keyed by the URL actually played, so a local copy and the
                // streamed URL keep separate positions.
                lastPlayedTime = preferenceProvider.getInt(usedAudio)
                // The play button compares against nowPlayingURL to decide between pause and play.
                nowPlayingURL = usedAudio
                plArtworkURL= episode?.epArtUrl!!
                plEpisodeTitle= episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!
                // subscribed, so play subscription audio


                val serviceIntent = Intent(view.context, RadioService::class.java)
                // RadioService reads the source from the "audioUrl" extra and the command from the
                // action.
                serviceIntent.putExtra("audioUrl", usedAudio)
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)
                // Saved together with the episode details below, so the last episode played can be
                // shown again later.
                preferenceProvider.putString("last played audio", usedAudio)
                println("Playing subscription audio")
            }else{
                lastPlayedTime = preferenceProvider.getInt(usedAudio)
                nowPlayingURL = usedAudio
                plArtworkURL= episode?.epArtUrl!!
                plEpisodeTitle= episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!


                val serviceIntent = Intent(view.context, RadioService::class.java)
                serviceIntent.putExtra("audioUrl", usedAudio)
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)
                preferenceProvider.putString("last played audio", usedAudio)
                println("Playing normal audio")
            }
            preferenceProvider.putString("last played episode", episode?.epTitle!!)
            preferenceProvider.putString("last played host", episode?.hostName!!)
            preferenceProvider.putString("last played show", episode?.showName!!)
            preferenceProvider.putString("last played artwork", episode?.epArtUrl!!)
            preferenceProvider.putString("last played description", episode?.epDescription!!)
                // Cleared on every playback started from this row.
                justOpened = false
            // A play stat is posted only when the stored position for this URL reads 0, so
            // resuming an episode does not count a second play.
            if(preferenceProvider.getInt(usedAudio) == 0) {
                APICall.postAPlay(
                    episode?.uploadDate!!,
                    "play",
                    preferenceProvider.getBool("paidSubscription")
                )
                println("Stat post")
            }

            let {

                // A new sheet is created and shown on each tap in the hosting activity's fragment
                // manager.
                val bottomSheetFragment =
                    BottomSheetFragment()
                bottomSheetFragment.show(
                    (view.context as AppCompatActivity).supportFragmentManager,
                    bottomSheetFragment.tag
                )
            }



        }else{
            // episode is exclusive
            if(preferenceProvider.getBool("paidSubscription")==true){
                // Same steps as the non-exclusive path, but only for subscribers.
                lastPlayedTime = preferenceProvider.getInt(usedAudio)
                nowPlayingURL = usedAudio
                plArtworkURL= episode?.epArtUrl!!
                plEpisodeTitle= episode?.epTitle!!
                plEpisodeDescription = episode?.epDescription!!
                plShowName = episode?.showName!!
                // subscribed, so play subscription audio
                println("Playing subscription audio")


                val serviceIntent = Intent(view.context, RadioService::class.java)
                serviceIntent.putExtra("audioUrl", usedAudio)
                serviceIntent.action = RadioService.ACTION_PLAY
                serviceIntent.putExtra("status", "true")
                view.context.startService(serviceIntent)
                preferenceProvider.putString("last played audio", usedAudio)
                preferenceProvider.putString("last played episode", episode?.epTitle!!)
                preferenceProvider.putString("last played host", episode?.hostName!!)
                preferenceProvider.putString("last played show", episode?.showName!!)
                preferenceProvider.putString("last played artwork", episode?.epArtUrl!!)
                preferenceProvider.putString("last played description", episode?.epDescription!!)
                justOpened = false

                // Same single-count rule as the non-exclusive branch.
                if(preferenceProvider.getInt(usedAudio) == 0) {
                    APICall.postAPlay(
                        episode?.uploadDate!!,
                        "play",
                        preferenceProvider.getBool("paidSubscription")
                    )
                    println("Stat post")
                }

                let {

                    val bottomSheetFragment =
                        BottomSheetFragment()
                    bottomSheetFragment.show(
                        (view.context as AppCompatActivity).supportFragmentManager,
                        bottomSheetFragment.tag
                    )
                }
            }else{
                // Non-subscribers are sent to the exclusive-content screen, and no shared playback
                // state is changed.
                val intent = Intent(view.context, ExclusiveContentActivity::class.java)
                view.context.startActivity(intent)
            }



        }
    }
}

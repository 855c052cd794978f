/*
 * Binds each episode in the archive list to a row that shows its text, artwork, favourite,
 * download and play state, and starts playback when the row's play button is tapped. To choose
 * icons, each bind reads shared player and download state (nowPlayingURL, justOpened,
 * sigIsDownloading, sigDownloadUrl, sigDownloadProgress). The play handler writes nowPlayingURL
 * and the pl* fields before starting RadioService with ACTION_PLAY. The "paidSubscription" flag,
 * read through PreferenceProvider, decides whether the paid or free audio URL is used, so
 * onCreateViewHolder must create that provider before any bind. After starting playback the
 * handler calls notifyDataSetChanged so every row rebinds against the new nowPlayingURL.
 */
package com.TelmeZo.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.TelmeZo.app.player.RadioManager
import com.TelmeZo.app.player.RadioService
import com.bumptech.glide.Glide

import java.io.File

/**
 * The episodes list is indexed by adapter position in onBindViewHolder, and getItemCount reports
 * its size.
 */
class ArchiveAdapter(val episodes: List<Episodes>) :
    RecyclerView.Adapter<CustomViewHolderArchive>() {

    /**
     * Reassigned on every bind, so click handlers use whichever instance was assigned most
     * recently, not the one from their own bind.
     */
    lateinit var radioManager: RadioManager
    lateinit var APICall: APICalls
    // reference variable for our shared preferences.
    lateinit var preferenceProvider: PreferenceProvider


    override fun getItemCount(): Int {
        return episodes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderArchive {
        // Created here because the adapter has no Context until a parent arrives. RecyclerView
        // creates a holder before binding it, so this lateinit is set before onBindViewHolder
        // reads it.
        preferenceProvider = PreferenceProvider(parent.context)

        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.archiverow, parent, false)


        return CustomViewHolderArchive(cellForRow)
    }

    override fun onBindViewHolder(holder: CustomViewHolderArchive, position: Int) {


        // The row's context must be an AppCompatActivity, otherwise this cast throws. The activity
        // is needed to start the service and activities and to show the bottom sheet.
        val activity = holder.view.context as AppCompatActivity
        val preferences: SharedPreferences = holder.view.context.getSharedPreferences("faves", Context.MODE_PRIVATE)
        val episode = episodes[position]
        var audioUrl = ""

        radioManager = RadioManager.with(activity)

        APICall = APICalls(activity)


        // Subscribers get subscriptionAudioUrl and everyone else gets epAudioUrl. This one choice
        // drives the pause-icon match, the local file name, the download-progress match and the
        // URL sent to playback.
        if(preferenceProvider.getBool("paidSubscription") == true){
            audioUrl = episode.subscriptionAudioUrl
        }else{
            audioUrl = episode.epAudioUrl
        }
        // The local copy is keyed by the last segment of the audio chosen above, as download() names
        // it. For example, ".../shows/ep12.mp3" maps to "<Downloads>/ep12.mp3".
        var uri = Uri.parse(audioUrl)
        val fullUrl = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+uri.lastPathSegment)

        if(episode.videoUrl == null){

            val videoButton = holder.view.findViewById<ImageButton>(R.id.liveVideo)

            videoButton.visibility = View.GONE


        }else{
            // Rows are recycled, so a row that hid the button for an episode without video shows it again.
            holder.view.findViewById<ImageButton>(R.id.liveVideo).visibility = View.VISIBLE
        }

        // Only the exact string "TRUE" counts as exclusive, so a value of "true" would not lock
        // the row. A locked row keeps its click handler, which sends non-subscribers to
        // ExclusiveContentActivity.
        if(episode.exclusive == "TRUE" && preferenceProvider.getBool("paidSubscription") == false){
            //exclusive waiting room

            val playButton =  holder.view.findViewById<ImageButton>(R.id.playButton)

            playButton.setImageResource(R.drawable.ic_lock_40dp)

        }else {




            // The pause icon requires both that the player reports playing and that this row's
            // chosen URL is the one last started.
            if (radioManager.isPlaying() && nowPlayingURL == audioUrl) {
                val playButton = holder.view.findViewById<ImageButton>(R.id.playButton)

                playButton.setImageResource(R.drawable.exo_icon_pause)
            } else {

               // justOpened gives the pause icon to the row matching nowPlayingURL even when the
               // player is not reporting playing. The first such match clears it, so later binds
               // of that row fall through to the play icon.
               if(justOpened == true && nowPlayingURL == audioUrl){
                    justOpened = false
                    val playButton =  holder.view.findViewById<ImageButton>(R.id.playButton)

                    playButton.setImageResource(R.drawable.exo_icon_pause)

                }else{

                    val playButton =  holder.view.findViewById<ImageButton>(R.id.playButton)
                    playButton.setImageResource(R.drawable.exo_icon_circular_play)
                }

            }


        }

        // Passed as the default, so getStringSet returns this set when nothing is stored under
        // "fave list".
        var faveSet: Set<String>? = setOf("", "")

        faveSet = preferences.getStringSet("fave list",faveSet)
        holder.view.findViewById<ImageButton>(R.id.faveButton).setImageResource(R.drawable.heart_empty)

        // Favourites are matched against epAudioUrl, not the subscription URL, so the heart does
        // not depend on which audio was chosen above. The icon is reset to empty first because a
        // recycled row may still show a filled heart.
        faveSet?.forEach{

            if(it == episode.epAudioUrl){
                holder.view.findViewById<ImageButton>(R.id.faveButton).setImageResource(R.drawable.heart_filled)

            }
        }

        // A file already at fullUrl turns the download button into a delete icon; otherwise it
        // shows the download icon.
        if(File(fullUrl).exists()){
            println("exists")
            holder.view.findViewById<ImageButton>(R.id.downloadButton).setImageResource(R.drawable.ic_delete_40dp)

        }else{
            println("does not exist")
            holder.view.findViewById<ImageButton>(R.id.downloadButton).setImageResource(R.drawable.ic_cloud_download_white_24dp)

        }

        holder.view.findViewById<TextView>(R.id.downloadProgress).visibility = View.GONE

        // Progress text appears only on the row whose chosen audio URL equals sigDownloadUrl while
        // sigIsDownloading is true, and that row's artwork is dimmed to half opacity. The else
        // branch restores full opacity and hides the text, since a recycled row may carry the
        // dimmed state.
        if(sigIsDownloading == true && sigDownloadUrl == audioUrl){
            holder.view.findViewById<TextView>(R.id.downloadProgress).visibility = View.VISIBLE
            holder.view.findViewById<TextView>(R.id.downloadProgress).text = sigDownloadProgress

            holder.view.findViewById<ImageView>(R.id.mainImage).alpha = 0.5F


            println("downloading")




        }else{
            holder.view.findViewById<ImageView>(R.id.mainImage).alpha = 1F
            holder.view.findViewById<TextView>(R.id.downloadProgress).visibility = View.GONE

            println("not downloading")

        }

        val epArtUrl = episode.epArtUrl


        holder.view.findViewById<TextView>(R.id.show).text =episode.showName
        holder.view.findViewById<TextView>(R.id.date).text =episode.date
        holder.view.findViewById<TextView>(R.id.host).text =episode.hostName
        holder.view.findViewById<TextView>(R.id.episode).text =episode.epTitle
        holder.view.findViewById<TextView>(R.id.description).text =episode.epDescription

        Glide.with(holder.view).load(epArtUrl).into(holder.view.findViewById<ImageView>(R.id.mainImage))


        // Keeps the bound episode on the holder alongside its views.
        holder.episode = episode


        // audioUrl is a captured var. Once a click replaces it with fullUrl, it stays replaced for
        // later clicks on this binding.
        holder.view.findViewById<ImageButton>(R.id.playButton).setOnClickListener { view ->



                // Prefer the downloaded copy when it exists
                if(File(fullUrl).exists()){
                    audioUrl= fullUrl
                }

                // Tapping the row that is playing only pauses it and sets the play icon;
                // notifyDataSetChanged is not called on this path.
                if (radioManager.isPlaying() && nowPlayingURL == audioUrl) {
                    radioManager.pause()
                    val playButton =  holder.view.findViewById<ImageButton>(R.id.playButton)

                    playButton.setImageResource(R.drawable.exo_icon_circular_play)

                } else {

                    val playButton =  holder.view.findViewById<ImageButton>(R.id.playButton)

                    playButton.setImageResource(R.drawable.exo_icon_pause)


                    System.out.println("The final audioUrl is: "+ audioUrl)

                    // Exclusive episodes play only for subscribers. The lock icon set at bind time
                    // does not stop a tap from reaching this check.
                    if(episode.exclusive == "TRUE"){
                        if(preferenceProvider.getBool("paidSubscription") == true) {

                            // The value stored under the audio URL is read into lastPlayedTime
                            // before nowPlayingURL changes. The same key decides below whether a
                            // play stat is posted.
                            lastPlayedTime = preferenceProvider.getInt(audioUrl)

                            nowPlayingURL = audioUrl


                            plArtworkURL = episode.epArtUrl
                            plEpisodeTitle = episode.epTitle
                            plEpisodeDescription = episode.epDescription
                            plShowName = episode.showName

                            println("Playing subscription audio")

                            // Start RadioService playing the selected audio
                            val audioServiceIntent = Intent(activity, RadioService::class.java).apply {
                                putExtra("audioUrl", audioUrl)
                                action = RadioService.ACTION_PLAY
                                putExtra("status", "true")
                            }
                            activity.startService(audioServiceIntent)


                            preferenceProvider.putString("last played audio", audioUrl)

                            preferenceProvider.putString("last played episode", episode.epTitle)
                            preferenceProvider.putString("last played host", episode.hostName)
                            preferenceProvider.putString("last played show", episode.showName)
                            preferenceProvider.putString("last played artwork", episode.epArtUrl)
                            preferenceProvider.putString("last played description", episode.epDescription)

                            // A play is posted to the API only when the value stored under this
                            // URL is 0. For example, an episode with a nonzero stored value is not
                            // counted again.
                            if(preferenceProvider.getInt(audioUrl) == 0){
                                APICall.postAPlay(episode.uploadDate,"play", preferenceProvider.getBool("paidSubscription"))

                                println("Stat post")
                            }

                            // Construct and show the modal bottom sheet fragment
                            val modalBottomSheet = BottomSheetFragment()
                            modalBottomSheet.show(activity.supportFragmentManager, modalBottomSheet.tag)

                        } else {
                            // Non-subscribers tapping an exclusive episode are sent to
                            // ExclusiveContentActivity instead of starting playback.
                            val intent = Intent(activity, ExclusiveContentActivity::class.java)
                            activity.startActivity(intent)
                        }
                    }  else{

                        // Both branches run the same steps in the same order, and only the logged
                        // text differs.
                        if(preferenceProvider.getBool("paidSubscription") == true){

                            lastPlayedTime = preferenceProvider.getInt(audioUrl)

                            nowPlayingURL = audioUrl

                            plArtworkURL = episode.epArtUrl
                            plEpisodeTitle = episode.epTitle
                            plEpisodeDescription = episode.epDescription
                            plShowName = episode.showName

                            // Start RadioService playing the selected audio
                            val audioServiceIntent = Intent(activity, RadioService::class.java).apply {
                                putExtra("audioUrl", audioUrl)
                                action = RadioService.ACTION_PLAY
                                putExtra("status", "true")
                            }
                            activity.startService(audioServiceIntent)

                            preferenceProvider.putString("last played audio", audioUrl)

                            println("Playing subscription audio")
                        }else{


                            lastPlayedTime = preferenceProvider.getInt(audioUrl)

                            nowPlayingURL = audioUrl

                            plArtworkURL = episode.epArtUrl
                            plEpisodeTitle = episode.epTitle
                            plEpisodeDescription = episode.epDescription
                            plShowName = episode.showName

                            // Start RadioService playing the selected audio
                            val audioServiceIntent = Intent(activity, RadioService::class.java).apply {
                                putExtra("audioUrl", audioUrl)
                                action = RadioService.ACTION_PLAY
                                putExtra("status", "true")
                            }
                            activity.startService(audioServiceIntent)

                            preferenceProvider.putString("last played audio", audioUrl)

                            println("Playing normal audio")

                        }



                        // This tail for non-exclusive episodes does what the exclusive subscriber
                        // path does: it saves the metadata keys, checks the play stat and shows
                        // the bottom sheet.
                        preferenceProvider.putString("last played episode", episode.epTitle)
                        preferenceProvider.putString("last played host", episode.hostName)
                        preferenceProvider.putString("last played show", episode.showName)
                        preferenceProvider.putString("last played artwork", episode.epArtUrl)
                        preferenceProvider.putString("last played description", episode.epDescription)

                        if(preferenceProvider.getInt(audioUrl) == 0){
                            APICall.postAPlay(episode.uploadDate,"play", preferenceProvider.getBool("paidSubscription"))

                            println("Stat post")
                        }


                        // Construct and show the modal bottom sheet fragment
                        val modalBottomSheet = BottomSheetFragment()
                        modalBottomSheet.show(activity.supportFragmentManager, modalBottomSheet.tag)

                    }

                    // Rebinds every row, so the previously playing row returns to the play icon
                    // and this row's icon is recomputed against the new nowPlayingURL.
                    notifyDataSetChanged()
                }
            }
        }








    }

package com.TelmeZo.app

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.TelmeZo.app.player.RadioManager
import com.bumptech.glide.Glide

class NowPlayingInfoActivity : AppCompatActivity() { // What's Playing Now Screen / Activity

    lateinit var radioManager: RadioManager
    lateinit var APICalls: APICalls

    override fun onCreate(savedInstanceState: Bundle?) { // All lines of code that are in this brace run instantly on our activity launching
        super.onCreate(savedInstanceState) // Our view / activity is now intialised
        setContentView(R.layout.now_playing_info); // Lets display the current XML mockup of our screen

        var mainView = findViewById<androidx.core.widget.NestedScrollView>(R.id.mainView); //  get our view's background

        // 200 out of 255 keeps the background about 78% opaque.
        mainView.background.alpha=200; // Make our background slightly transparent

        radioManager = RadioManager.with(this); // Ensure radio managed is connected to our activity

        loadedSchedule(); // call a function to load the currently playing show
    }

    private fun loadedSchedule() { // This screen loads the currently playing show.

        // Day and hour are joined with no separator, and the result must equal timeOfDay exactly.
        val nowPlaying = scheduleJSON.filter({ x -> "${x.day}${x.hour}" == timeOfDay }) // Keep only the schedule entries matching the current day and hour

        // When called from onCreate this is already the UI thread, so the block runs at once
        // rather than being queued.
        runOnUiThread {

            // Zero matches and several matches both take the default show branch.
            if (nowPlaying.size == 1) { // Make sure that there is only one show on right now

                // A null subtitle becomes empty. It is appended straight after the show name with
                // no space.
                val subtitle = loadedNowPlaying.subtitle ?: "" // Checks for subtitle

                Glide.with(this) // Loads show artwork (Glide denotes we are actively choosing to use the Glide library for this task)
                        .load(loadedNowPlaying.showArtworkUrl) // Selects which artwork we want to load
                        .into(findViewById(R.id.mainImage)) // Outputs our artwork into our initialised view on the following line

                findViewById<TextView>(R.id.showName).text = "${loadedNowPlaying.showName + subtitle} - ${loadedNowPlaying.hostName}" // Load Show Name from retrieved schedule file

                findViewById<TextView>(R.id.description).text = loadedNowPlaying.showDescription; // Load Show Description from retrieved schedule file

                // Only a title of exactly one space keeps the schedule's show name. Any other
                // value replaces it, including an empty one.
                if (radioManager.nowPlayingStreamTitle() != " ") { // If whats playing now string isnt blank
                    findViewById<TextView>(R.id.showName).text = radioManager.nowPlayingStreamTitle() // Change show name text to the stream title
                }

            } else { // If there isn't exactly one show on right now, fall back to the default show

                // Needs at least one default entry, or indexing 0 throws.
                Glide.with(this)
                        .load(defaultNowPlaying[0].showArtworkUrl)
                        .into(findViewById(R.id.mainImage))

                findViewById<TextView>(R.id.showName).text = "${defaultNowPlaying[0].showName} - ${defaultNowPlaying[0].hostName}"

                findViewById<TextView>(R.id.description).text = defaultNowPlaying[0].showDescription;

                if (radioManager.nowPlayingStreamTitle() != " ") { // If whats playing now string isnt blank
                    findViewById<TextView>(R.id.showName).text = radioManager.nowPlayingStreamTitle() // Change show name text to the stream title
                }
            }
        }
    }
}

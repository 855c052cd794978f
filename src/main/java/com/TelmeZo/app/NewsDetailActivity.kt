/*
 * Shows one news item passed in through intent extras: headline, body, date and image, plus an
 * optional call to action and video. Every call-to-action view starts hidden, and ctaType picks
 * which ones to reveal. A link opens a view intent, while the download and email types submit the
 * typed address through APICalls and report the result. When a video URL is present, the YouTube
 * player replaces the main image, and its fullscreen button also toggles the system bars and the
 * action bar. The player is released in onDestroy.
 */
package com.TelmeZo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class NewsDetailActivity : AppCompatActivity() {

    /**
     * Copy of the headline extra, assigned once in onCreate.
     */
    var headline: String = ""
    /**
     * Assigned at the start of onCreate, before either submit path that uses it can be clicked.
     */
    lateinit var APICall: APICalls
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.newsfeedactivity)

        //Instantiate the API
        APICall = APICalls(applicationContext)


        //Set the Email and Button to gone
        val email = findViewById<Button>(R.id.CTAButton)
        // Every call-to-action view and the spinner are hidden first, so the only ones shown are
        // those the ctaType branch below turns back on. With hasCta false, all of them stay
        // hidden.
        email.visibility = View.GONE
        val emailInput = findViewById<EditText>(R.id.emailInput)
        emailInput.visibility = View.GONE
        val spinner = findViewById<ProgressBar>(R.id.submitSpinner)
        spinner.visibility = View.GONE
        val submitButton = findViewById<Button>(R.id.submitButton)
        submitButton.visibility = View.GONE

        val youtubePlayerView = findViewById<YouTubePlayerView>(R.id.third_party_player_view)
        youtubePlayerView.visibility = View.GONE

        //Get the intent that was passed
        val headline = intent.getStringExtra("headline")
        val textViewDetailHeadline = findViewById<TextView>(R.id.Detailheadline)
        textViewDetailHeadline.text = headline
        // The headline extra is required: if it is missing, the !! throws and onCreate fails.
        this.headline = headline!!

        val bodyText = intent.getStringExtra("bodyText")

        val textViewDetailBlurb = findViewById<TextView>(R.id.Detailblurb)
        textViewDetailBlurb.text = bodyText

        val date = intent.getStringExtra("date")
        val newsDetailDate = findViewById<TextView>(R.id.newsDetailDate)
        newsDetailDate.text = date

        val imageURL = intent.getStringExtra("imageURL")

        val imageView = findViewById<ImageView>(R.id.newsfeedDetailMainImage)
        // The image is loaded even when a video follows; the player section below then makes it
        // invisible.
        Glide.with(applicationContext).load(imageURL).into(imageView)


        // hasCta defaults to false, so an intent without it shows no call to action whatever
        // ctaType holds.
        val hasCTA = intent.getBooleanExtra("hasCta", false)
        val ctaType = intent.getStringExtra("ctaType")
        val callToActionUrl = intent.getStringExtra("callToActionURL")
        val download = intent.getStringExtra("download")
        val downloadText = intent.getStringExtra("downloadText")
        val videoUrl = intent.getStringExtra("videoURL")

        println(ctaType)
        if(hasCTA){
            if(ctaType == "link"){
                val newsDetailActivityButton = findViewById<Button>(R.id.CTAButton)
                newsDetailActivityButton.visibility = View.VISIBLE
            }
            // Download and email reveal the same input and submit button; they differ only in
            // which API call the submit listener makes.
            if(ctaType== "download"){
                val emailInput = findViewById<EditText>(R.id.emailInput)
                emailInput.visibility = View.VISIBLE
                val submitButton = findViewById<Button>(R.id.submitButton)
                submitButton.visibility = View.VISIBLE
            }
            if(ctaType == "email"){
                val emailInput = findViewById<EditText>(R.id.emailInput)
                emailInput.visibility = View.VISIBLE
                val submitButton = findViewById<Button>(R.id.submitButton)
                submitButton.visibility = View.VISIBLE
            }
        }



        // Starts as an empty Intent and becomes an ACTION_VIEW intent only when callToActionURL is
        // present.
        var openLinkIntent = Intent()
        if (callToActionUrl != null) {
            val uri: Uri = Uri.parse(callToActionUrl)
            openLinkIntent = Intent(Intent.ACTION_VIEW, uri)
        }

        val callToActionName = intent.getStringExtra("callToActionName")

        val newsDetailActivityButton = findViewById<Button>(R.id.CTAButton)
        // The button text is set whether or not the button was made visible above.
        newsDetailActivityButton.text = callToActionName


        findViewById<Button>(R.id.CTAButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(openLinkIntent)
            }
        })

        findViewById<Button>(R.id.submitButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Swapping the button for the spinner keeps the form from being sent twice while a
                // request is pending; submitFailed swaps them back.
                findViewById<ProgressBar>(R.id.submitSpinner).visibility = View.VISIBLE
                findViewById<Button>(R.id.submitButton).visibility = View.GONE
                val imm: InputMethodManager =
                    getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

                // Hides the soft keyboard using the window token of whichever view currently has
                // focus.
                imm.hideSoftInputFromWindow(this@NewsDetailActivity.currentFocus?.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)

                if (ctaType == "download"){
                    // The email text is read at click time, not when the activity opens. For the
                    // download type, both the download and downloadText extras must be present, or
                    // the !! throws inside the click.
                    APICall.emailForDownload(download!!, downloadText!!, findViewById<EditText>(R.id.emailInput).text.toString(), fun(result) {
                        println(result)

                        // Only an exact "{}" response counts as success. Any other result says so
                        // and gives the submit button back.
                        if (result == "{}"){
                            val resultText = findViewById<TextView>(R.id.resultText)
                            resultText.text = "Success, check your emails for the download link"
                            val spinner = findViewById<ProgressBar>(R.id.submitSpinner)
                            spinner.visibility = View.GONE
                        } else submitFailed()
                    })
                } else if (ctaType == "email"){
                    APICall.emailSignUp(findViewById<EditText>(R.id.emailInput).text.toString(), fun(result) {

                        if (result == "{}"){
                            val resultText = findViewById<TextView>(R.id.resultText)
                            resultText.text = "Success, thanks for joining our mailing list"
                            val spinner = findViewById<ProgressBar>(R.id.submitSpinner)
                            spinner.visibility = View.GONE
                        } else submitFailed()
                    })
                }
            }
        })

        if (videoUrl != null) {
            // Takes everything after the last slash as the video id: for a/b/XYZ123 it gives
            // XYZ123, and a value with no slash is used whole.
            val videoId = videoUrl.substringAfterLast('/')
            findViewById<YouTubePlayerView>(R.id.third_party_player_view).visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the image's layout space while the player is shown.
            findViewById<ImageView>(R.id.newsfeedDetailMainImage).visibility = View.INVISIBLE
            findViewById<YouTubePlayerView>(R.id.third_party_player_view).playerUiController.showFullscreenButton(true)
            findViewById<YouTubePlayerView>(R.id.third_party_player_view).addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {

                    // cueVideo prepares the video at 0 seconds without starting playback, so the
                    // user starts it.
                    youTubePlayer.cueVideo(videoId, 0F)
                }
            })

            findViewById<YouTubePlayerView>(R.id.third_party_player_view).playerUiController.setFullScreenButtonClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // The player state, the system fullscreen flag and the action bar are switched
                    // together so they stay in step. SYSTEM_UI_FLAG_VISIBLE clears the fullscreen flag.
                    if (findViewById<YouTubePlayerView>(R.id.third_party_player_view).isFullScreen()){
                        findViewById<YouTubePlayerView>(R.id.third_party_player_view).exitFullScreen()
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                        supportActionBar?.show()
                    } else {
                        findViewById<YouTubePlayerView>(R.id.third_party_player_view).enterFullScreen()
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                        supportActionBar?.hide()
                    }
                } })
        }
    }

    // A submission that did not succeed says so and gives the submit button back for another try.
    private fun submitFailed() {
        findViewById<TextView>(R.id.resultText).text = "Something went wrong, please try again"
        findViewById<ProgressBar>(R.id.submitSpinner).visibility = View.GONE
        findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player even when no video URL was given and the player stayed hidden.
        findViewById<YouTubePlayerView>(R.id.third_party_player_view).release()
    }





}

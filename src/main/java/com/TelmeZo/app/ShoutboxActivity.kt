/*
 * Lets the user post a name and message, with an optional reply email, to a shoutbox. The send
 * button checks the fields, swaps itself for a progress bar and passes the text to
 * APICalls.shoutboxAPI. That call's callback may run off the main thread, so every view change in
 * it goes through runOnUiThread. On success the activity closes itself; on failure the button
 * comes back so the user can retry.
 */
package com.TelmeZo.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import java.util.Timer

import kotlin.concurrent.schedule

class ShoutboxActivity: AppCompatActivity() {
    /**
     * Created in onCreate before the click listener can run, so it is always set when a send
     * starts.
     */
    lateinit var APICall: APICalls

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.alert_dialog_with_edittext)

        // The layout shows the spinner, so it is hidden until a send is in progress.
        findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.GONE

        APICall = APICalls(this)

        // Alpha 200 out of 255 leaves the background partly see-through.
        findViewById<ConstraintLayout>(R.id.shoutboxView).background.alpha = 200

        findViewById<Button>(R.id.sendButton).setOnClickListener {
            // The name is checked first, so only one error shows at a time: with both fields empty
            // the user sees the name error.
            if (findViewById<EditText>(R.id.name).text.toString() == ""){
                findViewById<TextView>(R.id.error).text = "Your must add a name to your message"
                return@setOnClickListener
            }else if (findViewById<EditText>(R.id.message).text.toString() == ""){
                findViewById<TextView>(R.id.error).text = "Your must add some text to your message"
                return@setOnClickListener
            }else{
                findViewById<TextView>(R.id.error).text = ""
            }
            // Hiding the button keeps a second send from starting while this one is pending.
            findViewById<Button>(R.id.sendButton).visibility = View.GONE
            findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.VISIBLE
            var reply = ""
            if(findViewById<EditText>(R.id.email).text.toString() != ""){
                // The email is folded into the message body. For example, message "Hi" and email
                // "a@b" send "Hi // reply to: a@b".
                reply = " // reply to: " + findViewById<EditText>(R.id.email).text.toString()
            }
            APICall.shoutboxAPI(findViewById<EditText>(R.id.name).text.toString(), findViewById<EditText>(R.id.message).text.toString() + reply){
                // Prints the raw server reply to standard output.
                println(it)
                // Only a reply of exactly "{}" is treated as success; any other gives the button
                // back with an error, so the message can be sent again.
                if (it == "{}") {
                    runOnUiThread {
                        findViewById<TextView>(R.id.sentText).text = "Success, your message has been sent"
                        findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.GONE
                        // Keeps the success text on screen for 1000 ms before the activity closes,
                        // then ends the timer's thread.
                        val timer = Timer("Sent Message", false)
                        timer.schedule(1000) {
                            finish()
                            timer.cancel()
                        }
                    }
                } else runOnUiThread {
                    findViewById<TextView>(R.id.error).text = "Your message could not be sent, please try again"
                    findViewById<ProgressBar>(R.id.loading_indicator).visibility = View.GONE
                    findViewById<Button>(R.id.sendButton).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Adds nothing to the base class behaviour.
     */
    override fun onStart() {
        super.onStart()
    }
}

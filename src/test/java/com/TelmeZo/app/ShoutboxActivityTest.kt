/*
 * Opens the shoutbox from the main screen, running the looper 100 ms before pressing its button,
 * and checks sending. A name and a message are required before anything is posted, and a given
 * email is appended to the message as a reply address. Success shows a message and closes the
 * screen; a failed post keeps it open with an error.
 */
package com.TelmeZo.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
class ShoutboxActivityTest {
    @Before
    fun boot() {
        PhoneHost.boot()
    }

    private fun openBox() = startApp().let { main ->
        PhoneHost.run(100)
        main.findViewById<android.view.View>(R.id.shoutboxbutton).performClick()
        startedBy(main, ShoutboxActivity::class.java)
    }

    @Test
    fun withoutEmailNoReplyAddressAndAFailedSendKeepsTheScreen() {
        // The backend answers 503 and no email is entered, so the posted message must be exactly
        // the typed text.
        PhoneHost.backend.reply("shoutbox", "busy", 503)
        val box = openBox()
        box.findViewById<EditText>(R.id.name).setText("Kim")
        box.findViewById<EditText>(R.id.message).setText("Hello")
        box.findViewById<Button>(R.id.sendButton).performClick()
        assertEquals("Hello", JSONObject(PhoneHost.backend.awaitPosts("shoutbox").single()).getString("message"))
        PhoneHost.run(1500)
        // After 1500 ms the screen is still open, with no success text, the error shown and the
        // send button visible again.
        assertEquals("" to false, box.textOf(R.id.sentText) to box.isFinishing)
        assertEquals("Your message could not be sent, please try again" to View.VISIBLE,
            box.textOf(R.id.error) to box.findViewById<Button>(R.id.sendButton).visibility)
    }

    @Test
    fun shoutboxNeedsNameAndMessageThenSendsWithReplyAddressAndCloses() {
        val box = openBox()
        val send = box.findViewById<Button>(R.id.sendButton)
        send.performClick()
        assertEquals("Your must add a name to your message", box.textOf(R.id.error))
        box.findViewById<EditText>(R.id.name).setText("Kim")
        send.performClick()
        assertEquals("Your must add some text to your message", box.textOf(R.id.error))
        PhoneHost.run(300)
        // Neither failed validation reached the backend.
        assertTrue(PhoneHost.backend.posts("shoutbox").isEmpty())
        box.findViewById<EditText>(R.id.message).setText("Play \"dub\"")
        box.findViewById<EditText>(R.id.email).setText("kim@mail.example")
        send.performClick()
        assertTrue(PhoneHost.runUntil { box.textOf(R.id.sentText) == "Success, your message has been sent" })
        val posted = JSONObject(PhoneHost.backend.posts("shoutbox").single())
        // The email is joined onto the message with " // reply to: ", and the quotes survive the
        // JSON.
        assertEquals("Kim" to "Play \"dub\" // reply to: kim@mail.example", posted.getString("name") to posted.getString("message"))
        assertTrue(PhoneHost.runUntil(3000) { box.isFinishing })
    }
}

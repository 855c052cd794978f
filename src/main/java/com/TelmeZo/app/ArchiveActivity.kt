/*
 * Shows the episode archive in a RecyclerView backed by the shared archiveJSON list. onStart hides
 * the empty message and redraws whatever archiveJSON already holds, with no network call. Pulling
 * to refresh runs fetchJson, an OkHttp request whose worker-thread callback replaces archiveJSON
 * and then hands view updates to the main thread.
 */
package com.TelmeZo.app

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.GsonBuilder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

class ArchiveActivity : AppCompatActivity() {

    lateinit var APICalls: APICalls

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    /**
     * onStart runs each time the activity becomes visible. On every return it resets the layout
     * manager, the APICalls instance and the refresh listener, and redraws the list.
     */
    override fun onStart() {
        super.onStart()
        val emptyBox = findViewById<TextView>(R.id.emptyBox)
        emptyBox.visibility = View.GONE

        findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).layoutManager = LinearLayoutManager(this)
        APICalls = APICalls(this.applicationContext)

        // The first display reuses archiveJSON from earlier fetches. New episodes appear only
        // after a swipe.
        fetchArchiveJson()

        findViewById<SwipeRefreshLayout>(R.id.refreshArchive).setOnRefreshListener {
            fetchJson()
        }
    }

    private fun fetchJson() {
       findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = true
       val sigDef = SigDef()
       val APIKey = sigDef.aPIKey
       val userID = sigDef.userID
       // The path is appended with no separator, so signalDbUrl must already end with one.
       val postURL = sigDef.signalDbUrl + "episodes"

        val request = Request.Builder()
            .url(postURL).header("X-Api-Key", APIKey).addHeader("userID", userID)
            .build()
        // OkHttp calls back on a worker thread, which is why every view change below goes through
        // runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) { //If there IS a proper response.
                val body = response.body?.string()
                val gson = GsonBuilder().create()
                // A null body, a non-array body or a non-2xx status all end as null here and are
                // sent to onFailure. On success the server order is reversed, so [A, B, C] is
                // shown as C, B, A.
                val myJSON = runCatching { gson.fromJson(body, Array<Episodes>::class.java).toList().reversed() }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))
                // This write happens on the worker thread. Because the list is global, a later
                // onStart shows it without refetching.
                archiveJSON = myJSON //Add the JSON we got in the response to a global variable.

                // The empty box was hidden in onStart; it is shown only when the server returns
                // zero episodes, and hidden again when a later refresh returns some.
                if(archiveJSON.isEmpty())
                {
                    this@ArchiveActivity.runOnUiThread {
                        val emptyBox = findViewById<TextView>(R.id.emptyBox)
                        emptyBox.text = "There are currently no episodes!"
                        emptyBox.visibility = View.VISIBLE
                    }
                }
                else this@ArchiveActivity.runOnUiThread { findViewById<TextView>(R.id.emptyBox).visibility = View.GONE }

                this@ArchiveActivity.runOnUiThread { //Views may only be touched on the main thread.
                    findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = false //Shut up the refresh wheel when we get JSON.
                    findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter = ArchiveAdapter(archiveJSON)
                }

                System.out.println(archiveJSON)
            }

            // OkHttp calls this for network errors, and onResponse calls it for unreadable
            // answers. archiveJSON is left as it was, so the previous list stays on screen.
            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = false
                    Toast.makeText(this@ArchiveActivity, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * No request is made here. onStart runs on the main thread, so runOnUiThread runs the block at
     * once and the spinner is switched on and off in the same pass.
     */
    private fun fetchArchiveJson() {
        findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = true
        this@ArchiveActivity.runOnUiThread { //Show the episodes already loaded.
            findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = false //Shut up the refresh wheel.
            findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter = ArchiveAdapter(archiveJSON)
        }

    }
}

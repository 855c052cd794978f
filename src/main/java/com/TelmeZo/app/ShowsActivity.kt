/*
 * Lists shows in a RecyclerView. onStart sets up the list and at once shows whatever showsJSON
 * already holds, without any network call. A pull to refresh runs fetchJson, which asks the
 * server's "shows" endpoint for data. On a good answer it replaces showsJSON with the list sorted
 * by order and installs a new adapter; on any failure it keeps the old list and shows a toast.
 */
package com.TelmeZo.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import com.google.gson.GsonBuilder

import java.io.IOException

class ShowsActivity: AppCompatActivity() {

    lateinit var APICalls: APICalls

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_shows)
    }

    @SuppressLint("SetTextI18n", "UseRequireInsteadOfGet", "RestrictedApi")
    override fun onStart() {
        super.onStart()


        findViewById<TextView>(R.id.archiveTitle).text = "Shows"

        findViewById<RecyclerView>(R.id.recyclerView_ShowsArchive).layoutManager = LinearLayoutManager(this)

        APICalls = APICalls(applicationContext)

        // Uses the already loaded showsJSON; a fresh download happens only on refresh.
        fetchShowsJson()

        findViewById<SwipeRefreshLayout>(R.id.refreshShowsArchive).setOnRefreshListener {
            fetchJson()
        }

    }

    private fun fetchJson(){
        // Turns the spinner on here, so it also appears if fetchJson is started by something other
        // than a swipe.
        findViewById<SwipeRefreshLayout>(R.id.refreshShowsArchive).isRefreshing = true

        val sigDef = SigDef()
        val APIKey = sigDef.aPIKey
        val userID = sigDef.userID

        val apiCall = sigDef.signalDbUrl + "shows"

        val request = Request.Builder().url(apiCall).header("X-Api-Key", APIKey).addHeader("userID", userID).build()

        val client = OkHttpClient()

        // enqueue returns immediately, and OkHttp runs the callbacks on a background thread, which
        // is why both of them use runOnUiThread.
        client.newCall(request).enqueue(object: Callback{
            @SuppressLint("WrongConstant")
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val gson = GsonBuilder().create()

                // A parse exception or a non-success status both turn into null. That sends the
                // flow to onFailure, so showsJSON is only replaced by a good answer. Sorting is
                // ascending: orders 3, 1, 2 become 1, 2, 3. A status of 500 yields "Unreadable
                // answer, status 500".
                showsJSON = runCatching { gson.fromJson(body, Array<Shows>::class.java).toList().sortedBy { it.order } }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))

                runOnUiThread{
                    findViewById<SwipeRefreshLayout>(R.id.refreshShowsArchive).isRefreshing = false
                    findViewById<RecyclerView>(R.id.recyclerView_ShowsArchive).adapter = ShowsArchiveAdapter(showsJSON)
                }
            }

            // Reached both on network errors and from onResponse on a bad answer. It stops the
            // spinner and leaves the current list in place.
            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.refreshShowsArchive).isRefreshing = false
                    Toast.makeText(this@ShowsActivity, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun fetchShowsJson(){
        // Called from onStart on the main thread, so this block runs right away.
        runOnUiThread{
            findViewById<RecyclerView>(R.id.recyclerView_ShowsArchive).adapter = ShowsArchiveAdapter(showsJSON)
        }
    }
}

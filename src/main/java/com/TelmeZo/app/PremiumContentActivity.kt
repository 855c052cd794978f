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

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PremiumContentActivity : AppCompatActivity() {
    lateinit var APICalls: APICalls

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    override fun onStart() {
        super.onStart()

        // Hidden on every start and shown again only when a fetch returns no episodes.
        findViewById<TextView>(R.id.emptyBox).visibility = View.GONE
        findViewById<TextView>(R.id.archiveTitle).text = "Premium Content"
        findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).layoutManager =
            LinearLayoutManager(this)
        APICalls = APICalls(applicationContext);
        // On start this shows whatever archiveJSON already holds. The network fetch only runs on
        // pull-to-refresh.
        fetchArchiveJson();
        findViewById<SwipeRefreshLayout>(R.id.refreshArchive).setOnRefreshListener {
            fetchJson()
        }
    }

    private fun fetchJson() {
        findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = true

        val sigDef = SigDef()
        val apiKey = sigDef.aPIKey; // Get private API keys to establish signal database connection from our SigDef class
        val userID = sigDef.userID; // Get private user ID to establish signal database connection from our SigDef class
        val signalDB = sigDef.signalDbUrl + "episodes"; // Grab the url of our signal database and add episodes for the url page we want to get

        // The key and user ID go in the "X-Api-Key" and "userID" headers.
        val request = Request.Builder().url(signalDB).header("X-Api-Key", apiKey).addHeader("userID", userID)
            .build()

        val client = OkHttpClient()

        //Fetch the archive content from the signal database and then load it into our archiveJSON variable
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val gson = GsonBuilder().create()

                var result = runCatching { gson.fromJson(body, Array<Episodes>::class.java) }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))
                // Flips the response order, e.g. [a, b, c] becomes [c, b, a].
                result = result.reversed().toTypedArray()
                archiveJSON = result.toList()

                // The message shows when no episode is exclusive (the list shows only those), and
                // is hidden again when a later refresh brings some.
                if (archiveJSON.none { it.exclusive == "TRUE" }) {
                    // Views may only be touched on the UI thread
                    runOnUiThread {
                        findViewById<TextView>(R.id.emptyBox).text =
                            "There are currently no premium episodes!"
                        findViewById<TextView>(R.id.emptyBox).visibility = View.VISIBLE
                    }
                }
                else runOnUiThread { findViewById<TextView>(R.id.emptyBox).visibility = View.GONE }

                // Re-filters and rebinds the list. It is called from the network callback, not the
                // UI thread.
                fetchArchiveJson()

            }

            override fun onFailure(call: Call, e: IOException) {
                //Print that the request failed for debug purposes
                println("Oh shit it failed")
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = false
                    Toast.makeText(this@PremiumContentActivity, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun fetchArchiveJson() {
        findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = true
        // Case-sensitive: only the exact string "TRUE" counts, so "true" is left out.
        val exclusiveListOnly = archiveJSON.filter {x -> x.exclusive == "TRUE"}
        runOnUiThread {
            //Assign list to our adapter so items can be visually represented in recyclerView
            findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing = false
            findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter =
                ArchiveAdapter(exclusiveListOnly)
        }
    }
}

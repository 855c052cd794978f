/*
 * Shows the host list. onStart sets the title and layout manager, then fetchHostsJson shows
 * whatever the shared hostJSON already holds, with no network call. A swipe-to-refresh runs
 * fetchJson, which asks the "hosts" endpoint with the API key and userID headers. It sorts the
 * parsed hosts by order, stores them in hostJSON and rebuilds the adapter. Any failure, including
 * a bad status or an unreadable body, ends in onFailure, which stops the spinner and shows a
 * toast.
 */
package com.TelmeZo.app

import android.os.Bundle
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

class HostsActivity  : AppCompatActivity() {
    lateinit var APICalls: APICalls
    private val dbURL: String = SigDef().signalDbUrl
    private val apiKey: String = SigDef().aPIKey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_hosts)
    }

    override fun onStart() {
        super.onStart()

        val archiveTitle = findViewById<TextView>(R.id.archiveTitle)
        archiveTitle.text = "Hosts"
        findViewById<RecyclerView>(R.id.recyclerView_HostArchive).layoutManager =
            LinearLayoutManager(this)
        APICalls = APICalls(this.applicationContext)
        fetchHostsJson()

        findViewById<SwipeRefreshLayout>(R.id.refreshHostArchive).setOnRefreshListener {
            fetchJson()
        }
    }

    fun fetchJson() {
        findViewById<SwipeRefreshLayout>(R.id.refreshHostArchive).isRefreshing = true
        val sigDef = SigDef()
        val apiKey: String = sigDef.aPIKey
        val user = sigDef.userID
        val url = sigDef.signalDbUrl+"hosts"

        val request = Request.Builder().url(url)
            .header("X-Api-Key", apiKey)
            .addHeader("userID",user)
            .build()

        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val gson = GsonBuilder().create()
                // A parse exception, a null result or a non-success status all route to onFailure,
                // so one path clears the spinner; a 500 whose body still parses as hosts is
                // rejected too.
                val hosts = runCatching { gson.fromJson(body, Array<Hosts>::class.java) }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))
                // sortedBy is stable: orders 3, 1, 1 become 1, 1, 3, with the two 1s kept in
                // response order.
                hostJSON = hosts.toList().sortedBy { it.order }
                // OkHttp runs callbacks off the main thread, so views are touched only inside
                // runOnUiThread.
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.refreshHostArchive).isRefreshing = false
                    findViewById<RecyclerView>(R.id.recyclerView_HostArchive).adapter =
                        HostArchiveAdapter(hostJSON)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.refreshHostArchive).isRefreshing = false
                    Toast.makeText(this@HostsActivity, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                }
            }
        })
    }
    private fun fetchHostsJson() {
        findViewById<SwipeRefreshLayout>(R.id.refreshHostArchive).isRefreshing = true

        // Called on the main thread from onStart, so this block runs at once and the spinner set
        // above is turned off in the same call.
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.refreshHostArchive).isRefreshing = false
            findViewById<RecyclerView>(R.id.recyclerView_HostArchive).adapter =
                HostArchiveAdapter(hostJSON)
        }
    }
}

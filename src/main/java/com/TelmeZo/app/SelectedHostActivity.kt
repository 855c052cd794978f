/*
 * Shows the archived episodes of one host. On each start it reads the shared archiveJSON list,
 * keeps the entries whose hostName equals selectedHost, and gives them to an ArchiveAdapter. When
 * nothing matches, a message is shown in the emptyBox view.
 */
package com.TelmeZo.app

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SelectedHostActivity : AppCompatActivity() {

    lateinit var preferenceProvider: PreferenceProvider
    lateinit var APICalls: APICalls

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    override fun onStart() {
        super.onStart()
        // Hidden on every start so that fetchJson shows it again only when the current filter
        // finds no episodes.
        findViewById<TextView>(R.id.emptyBox).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).layoutManager = LinearLayoutManager(this)
        preferenceProvider = PreferenceProvider(applicationContext)
        APICalls = APICalls(applicationContext)
        fetchJson()
    }

    fun fetchJson() {
        // Matching is exact and case-sensitive string equality on hostName.
        val episodes = archiveJSON.filter { x -> x.hostName == selectedHost }

        if (episodes.isEmpty()) {
            findViewById<TextView>(R.id.emptyBox).text = "There are currently no episodes available from this host!"
            findViewById<TextView>(R.id.emptyBox).visibility = View.VISIBLE
        }

        // The adapter is still set when the list is empty, so the list shows no rows.
        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter = ArchiveAdapter(episodes)
        }
    }
}

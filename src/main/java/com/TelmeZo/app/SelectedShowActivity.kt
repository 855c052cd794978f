/*
 * Shows the archived episodes of one show. On each start it keeps the entries of the shared
 * archiveJSON list whose showName equals selectedShow and gives them to an ArchiveAdapter. When
 * nothing matches, a message is shown in emptyBox.
 */
package com.TelmeZo.app

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SelectedShowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    override fun onStart() {
        super.onStart()
        // Reset on every start; fetchJson makes it visible again only when no episode matches.
        findViewById<TextView>(R.id.emptyBox).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).layoutManager = LinearLayoutManager(this)
        fetchJson()
    }

    fun fetchJson() {
        // Matching is exact, case-sensitive equality on showName.
        val episodes = archiveJSON.filter { x -> x.showName == selectedShow}

        if (episodes.isEmpty()) {
            findViewById<TextView>(R.id.emptyBox).text = "There are currently no episodes available from this show!"
            findViewById<TextView>(R.id.emptyBox).visibility = View.VISIBLE

        }

        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter = ArchiveAdapter(episodes)
        }
    }
}

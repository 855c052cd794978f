/*
 * Lists the episodes of followed hosts, newest first, in the archive layout under a "Following"
 * title. onStart hides the empty box, sets the list's layout manager and calls fetchJson.
 * fetchJson reads the "follow list" set from the "follows" preferences and keeps the episodes in
 * the shared archiveJSON whose hostName is in that set. No network call is made, so the list shows
 * only what archiveJSON already holds. When nothing matches, the empty box is shown with a
 * message.
 */
package com.TelmeZo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FollowingFragment : AppCompatActivity() {
    lateinit var APICalls: APICalls
    lateinit var sharedPreferences: SharedPreferences
    lateinit var preferenceProvider: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    override fun onStart() {
        super.onStart()

        val emptyBox = findViewById<TextView>(R.id.emptyBox)
        emptyBox.setVisibility(View.GONE)

        val archiveTitle = findViewById<TextView>(R.id.archiveTitle)
        archiveTitle.text = "Following"

        preferenceProvider = PreferenceProvider(this.applicationContext)

        findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).layoutManager =
            LinearLayoutManager(this)
        val following = preferenceProvider.getStringSet("follow list")
        val justYourShows = following?.size

        System.out.println(justYourShows)
        fetchJson()
    }

    fun fetchJson() {
        sharedPreferences = this.getSharedPreferences(
            "follows",
            Context.MODE_PRIVATE
        )
        val followList = sharedPreferences.getStringSet(
            "follow list", setOf(
                "",
                ""
            )
        )
        APICalls = APICalls(this.applicationContext)
        var archiveNew = ArrayList<Episodes>()
        if (followList != null) {
            // Each followed name selects its episodes from the whole archive; set entries are
            // unique and an episode has one hostName, so no episode is added twice.
            followList.forEach followList@{ element ->
                val newerArchive =
                    archiveJSON.filter { episode -> episode.hostName == element }
                archiveNew.addAll(newerArchive)
            }
            // An empty result covers both following no one and following hosts that have no
            // episodes in archiveJSON.
            if (archiveNew.size == 0) {
                findViewById<TextView>(R.id.emptyBox).text = "You are not currently following anyone!"
                findViewById<TextView>(R.id.emptyBox).setVisibility(View.VISIBLE)
            }
        }
        // Sorted by uploadDate ascending and then reversed, so uploads dated 1, 3, 2 show as 3, 2,
        // 1.
        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter =
                ArchiveAdapter(archiveNew.sortedBy { it.uploadDate }.reversed())
        }
    }
}

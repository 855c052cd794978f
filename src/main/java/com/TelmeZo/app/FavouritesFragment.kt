/*
 * Lists the favourite episodes stored as audio URLs in the "faves" preferences. Each onStart
 * resets the list views, rebuilds the list from archiveJSON and shows an empty message when no
 * favourites are stored.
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

class FavouritesFragment : AppCompatActivity() {

    /**
     * Assigned in onStart, so fetchJson must not be called before onStart runs.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var preferenceProvider: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    override fun onStart() {
        super.onStart()

        sharedPreferences = getSharedPreferences("faves", Context.MODE_PRIVATE)

        findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).layoutManager = LinearLayoutManager(this)
        // Hidden on each start, so the message appears only when the check below finds no
        // favourites.
        findViewById<TextView>(R.id.emptyBox).visibility = View.GONE
        findViewById<TextView>(R.id.archiveTitle).text = "Favourites"

        fetchJson()

        val favSet = sharedPreferences.getStringSet("fave list", setOf("", ""))
        println(favSet)

        // setOf("", "") collapses to a single-element set, so this matches when "fave list" is
        // missing or holds just an empty string.
        if (favSet == setOf("", "")){
                findViewById<TextView>(R.id.emptyBox).text = "You haven't selected any favourites yet!"
                findViewById<TextView>(R.id.emptyBox).visibility = View.VISIBLE
            }
    }


    // Shows archived episodes whose audio URL is stored as a favourite, newest first
    fun fetchJson() {

        val favSet = sharedPreferences.getStringSet("fave list", setOf("", ""))
        val listedEpisodes: MutableList<Episodes> = mutableListOf()

        if (favSet != null) {
            for (f in favSet) {
                // Each stored URL adds every archive episode whose epAudioUrl equals it; a URL
                // with no match adds nothing.
                listedEpisodes.addAll(archiveJSON.filter { it.epAudioUrl == f })
            }
        }

        runOnUiThread {
            // Ascending by uploadDate, then reversed, puts the newest first; for dates 1, 3, 2 the
            // order becomes 3, 2, 1.
            findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter = ArchiveAdapter(listedEpisodes.sortedBy {it.uploadDate}.reversed())
        }

    }

}

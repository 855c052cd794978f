/*
 * Lists the episodes that have been downloaded, reusing the archive layout. onStart resets the
 * empty message, sets the title and layout manager, then calls fetchJson. fetchJson keeps each
 * archiveJSON episode whose regular or subscription audio file exists in the public Downloads
 * directory. Because this runs in onStart, the list is rebuilt whenever the screen becomes
 * visible.
 */
package com.TelmeZo.app

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class DownloadsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_archive)
    }

    override fun onStart(){
        super.onStart()
        // This is reset first because an empty message shown on an earlier visit would otherwise
        // stay after files appear.
        findViewById<TextView>(R.id.emptyBox).visibility = View.GONE

        findViewById<TextView>(R.id.archiveTitle).text = "Downloads"
        // Initialize the RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Collect the downloaded episodes and set them to the RecyclerView
        fetchJson()

    }

    fun fetchJson(){
        val list = ArrayList<Episodes>()
        val iterator = archiveJSON.iterator()

        while(iterator.hasNext()){
            val episode = iterator.next()
            val url = Uri.parse(episode.epAudioUrl)
            val subscriptionUrl = Uri.parse(episode.subscriptionAudioUrl)
            // The file name is the URL's last path segment without its query, e.g.
            // ".../ep12.mp3?t=1" gives "Downloads/ep12.mp3".
            val destinationFilePath = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/${url.lastPathSegment}"
            val destinationFilePathSub = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}/${subscriptionUrl.lastPathSegment}"
            // `or` evaluates both checks, and either copy counts, so each episode is added at most
            // once.
            if(File(destinationFilePath).exists() or File(destinationFilePathSub).exists()){
                list.add(episode)
            }
        }

        if(list.size==0) {
            findViewById<TextView>(R.id.emptyBox).text = "You haven't downloaded any episodes yet!"
            findViewById<TextView>(R.id.emptyBox).visibility = View.VISIBLE
        }

        // fetchJson runs from onStart on the main thread, so this block runs at once; an empty
        // list still replaces any previous adapter.
        runOnUiThread{
            // Set up the RecyclerView adapter with the list of episodes

            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain)
            recyclerView.adapter = ArchiveAdapter(list)

        }

    }
}

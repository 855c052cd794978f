/*
 * Binds a list of episodes to RecyclerView rows, one row per list entry. onCreateViewHolder
 * inflates a row and builds the preference reader that onBindViewHolder later reads, so at least
 * one create must run before any bind. onBindViewHolder fills the show, date, host and title
 * texts, has Glide load the artwork into the image view, and then stores the episode on the
 * holder.
 */
package com.TelmeZo.app

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class SelectedShowAdapter(val episodes: List<Episodes>): RecyclerView.Adapter<CustomViewHolderSelectedShow>() {
    /**
     * Set again on every onCreateViewHolder call from the parent's context. Reading it before the
     * first create throws UninitializedPropertyAccessException.
     */
    lateinit var preferenceProvider : PreferenceProvider

    @RequiresApi(Build.VERSION_CODES.N)
    override fun getItemCount(): Int {
        return episodes.size
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderSelectedShow {
        preferenceProvider = PreferenceProvider(parent.context)
        val cellForRow = LayoutInflater.from(parent.context)
                .inflate(R.layout.selected_show_row, parent, false)
        return CustomViewHolderSelectedShow(cellForRow)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onBindViewHolder(holder: CustomViewHolderSelectedShow, position: Int) {
        val episode = episodes[position]

        if (episode.exclusive == "FALSE"){
            preferenceProvider.getBool("paidSubscription")
        }

        holder.view.findViewById<TextView>(R.id.show).text = episode.showName
        holder.view.findViewById<TextView>(R.id.date).text = episode.date
        holder.view.findViewById<TextView>(R.id.host).text = episode.hostName
        holder.view.findViewById<TextView>(R.id.episode).text = episode.epTitle

        // The URL may be null. It goes to Glide unchanged, and Glide loads the image
        // asynchronously into the row's image view.
        val imageUrl:String? = episode.epArtUrl
        Glide.with(holder.view).load(imageUrl).into(holder.view.findViewById<ImageView>(R.id.mainImage))

        // Keeps the bound episode on the holder, so a recycled row always refers to the episode it
        // now shows.
        holder.episode = episode
    }
}

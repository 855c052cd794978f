/*
 * Binds a list of Episodes to rows inflated from selected_host_row, filling show name, date, host,
 * episode title and artwork. A PreferenceProvider is built when holders are created, and a bind
 * reads it only for episodes marked exclusive.
 */
package com.TelmeZo.app

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class SelectedHostAdapter(val episodes: List<Episodes>) : RecyclerView.Adapter<CustomViewHolderSelectedHost>() {

    lateinit var preferenceProvider: PreferenceProvider

    override fun getItemCount(): Int {
        println(episodes.size)
        return episodes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderSelectedHost {
        // RecyclerView creates a holder before it binds one, so this lateinit field is set before
        // onBindViewHolder can read it.
        preferenceProvider = PreferenceProvider(parent.context)
        return CustomViewHolderSelectedHost(LayoutInflater.from(parent.context).inflate(R.layout.selected_host_row, parent, false))
    }

    override fun onBindViewHolder(holder: CustomViewHolderSelectedHost, position: Int) {
        val episode = episodes[position]
        // Exclusivity is a case-sensitive match against the exact string "TRUE"; "true" or any
        // other value skips the preference read.
        if (episode.exclusive == "TRUE") {
            preferenceProvider.getBool("paidSubscription")
        }

        holder.view.findViewById<TextView>(R.id.show).text = episode.showName
        holder.view.findViewById<TextView>(R.id.date).text = episode.date
        holder.view.findViewById<TextView>(R.id.host).text = episode.hostName
        holder.view.findViewById<TextView>(R.id.episode).text = episode.epTitle
        Glide
            .with(holder.view)
            .load(episode.epArtUrl)
            .into(holder.view.findViewById<ImageView>(R.id.mainImage))

        // Keeps the bound episode on the holder, replacing whatever episode the recycled row held
        // before.
        holder.episode = episode

    }
}

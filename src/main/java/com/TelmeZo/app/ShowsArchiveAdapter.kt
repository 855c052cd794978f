/*
 * Shows one row per show, in the order of the given list. Each bind fills the name, host and
 * description texts, has Glide load the artwork into the row's image view, and keeps the show on
 * the holder.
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

class ShowsArchiveAdapter(val shows: List<Shows>): RecyclerView.Adapter<CustomViewHolderShowsArchive>() {

    override fun getItemCount(): Int {
        // Prints the count on every call, and RecyclerView calls this often.
        println(shows.size)
        return shows.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderShowsArchive {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.shows_row, parent, false)
        return CustomViewHolderShowsArchive(cellForRow)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onBindViewHolder(holder: CustomViewHolderShowsArchive, position: Int) {
        val show = shows[position]

        holder.view.findViewById<TextView>(R.id.ShowName).text = show.name

        val imageURLshows:String? = show.artworkUrl
        Glide.with(holder.view).load(imageURLshows).into(holder.view.findViewById<ImageView>(R.id.ShowImage))

        holder.view.findViewById<TextView>(R.id.ShowHost).text = show.host

        holder.view.findViewById<TextView>(R.id.description).text = show.description

        // Keeps the bound show on the holder, so a recycled row refers to the show it now
        // displays.
        holder.shows = show
    }

}

/*
 * Binds a list of Schedule entries to RecyclerView rows. Each row is inflated from the schedulerow
 * layout and then filled, per position, with the show's title, host, day and time, description and
 * artwork.
 */
package com.TelmeZo.app

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class ScheduleAdapter(val schedule: List<Schedule>) : RecyclerView.Adapter<CustomViewHolder>() {

    override fun getItemCount(): Int {
        println(schedule.size)
        return schedule.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        return CustomViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.schedulerow, parent, false))
    }

    /**
     * Runs again whenever a row is recycled, so every field set here overwrites what the previous
     * entry left in that view.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val show = schedule[position]
        // A null subtitle becomes an empty string, so the title never shows the word null; for
        // example, showName "Jazz" with no subtitle yields "Jazz ".
        var subtitle = ""
        if (show.subtitle != null) {
            subtitle = show.subtitle.toString()
        }

        holder.view.findViewById<TextView>(R.id.show).text = "${show.showName} ${subtitle}"
        holder.view.findViewById<TextView>(R.id.hostName).text = show.hostName
        holder.view.findViewById<TextView>(R.id.displayTime).text = "${show.displayDay} at ${show.displayTime}"
        holder.view.findViewById<TextView>(R.id.description).text = show.showDescription
        // Glide fetches the show artwork URL and draws it into mainImage, bound to the row view's
        // lifecycle.
        Glide
            .with(holder.view)
            .load(show.showArtworkUrl)
            .into(holder.view.findViewById<ImageView>(R.id.mainImage))

        // Keeps the bound entry on the holder, so the holder refers to the show it currently
        // displays.
        holder.show = show


    }
}

/*
 * Binds each Hosts entry to a hosts_row view: name, description, artwork loaded with Glide, and a
 * follow button whose icon shows whether the host's name is in the "follow list" set of the
 * "follows" preferences. The set is read again on every bind, so rows bound after the set changes
 * show the new state.
 */
package com.TelmeZo.app

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class HostArchiveAdapter(val hosts: List<Hosts>) :
    RecyclerView.Adapter<CustomViewHolderHostArchive>() {
    lateinit var preferenceProvider: PreferenceProvider
    override fun getItemCount(): Int {
        System.out.println(hosts.size)
        return hosts.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomViewHolderHostArchive {
        this.preferenceProvider = PreferenceProvider(parent.context)
        val layoutInflater = LayoutInflater.from(parent.context)
        val hostsRow = layoutInflater.inflate(R.layout.hosts_row, parent, false)
        return CustomViewHolderHostArchive(hostsRow)
    }

    override fun onBindViewHolder(holder: CustomViewHolderHostArchive, position: Int) {
        val host : Hosts = hosts.get(position)

        val followList = holder.view.context
            .getSharedPreferences("follows", Context.MODE_PRIVATE)
            .getStringSet("follow list", setOf("", ""))

        // Membership is by exact name: a host named in the set gets ic_person_40dp, and any other
        // host gets ic_person_add_40dp.
        if (followList!!.contains(host.name)){
            (holder.view.findViewById<ImageButton>(R.id.followButton)).setImageResource(R.drawable.ic_person_40dp)
        } else {
            (holder.view.findViewById<ImageButton>(R.id.followButton)).setImageResource(R.drawable.ic_person_add_40dp)
        }

        holder.view.findViewById<TextView>(R.id.HostName).text = host.name
        holder.view.findViewById<TextView>(R.id.description).text = host.description
        Glide.with(holder.view).load(host.hostArtworkUrl)
            .into(holder.view.findViewById<ImageView>(R.id.HostImage))

        // Holders are recycled, so each bind overwrites the host left from the row's previous
        // position.
        holder.hosts = host
    }
}

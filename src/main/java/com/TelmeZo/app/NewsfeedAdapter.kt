/*
 * Shows a list of news items in a RecyclerView, filling each row's headline, preview, date and
 * Glide-loaded image. A padlock appears only on exclusive items when the stored "paidSubscription"
 * flag is false. RecyclerView creates a holder before binding it, so the preference reader exists
 * before binding uses it.
 */
package com.TelmeZo.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class NewsfeedAdapter(val newsfeed: List<Newsfeed>) : RecyclerView.Adapter<CustomViewHolderNewsfeed>() {
    lateinit var preferenceProvider: PreferenceProvider

    override fun getItemCount(): Int
    {
        return newsfeed.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderNewsfeed {
        preferenceProvider = PreferenceProvider(parent.context)
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.newsfeedrow, parent, false)
        return CustomViewHolderNewsfeed(cellForRow)
    }

    override fun onBindViewHolder(holder: CustomViewHolderNewsfeed, position: Int) {
        val newsItem = newsfeed[position]

        // Hide the padlock first, because a recycled row may still show it from an earlier item.
        holder.view.findViewById<ImageView>(R.id.padlock).visibility = View.GONE

        // A null exclusive value counts as not exclusive.
        if (newsItem.exclusive == true)
            // A missing key reads as false, so the padlock shows.
            if (!preferenceProvider.getBool("paidSubscription"))
                holder.view.findViewById<ImageView>(R.id.padlock).visibility = View.VISIBLE

        holder.view.findViewById<TextView>(R.id.headline).text = newsItem.title
        holder.view.findViewById<TextView>(R.id.blurbPreview).text = newsItem.bodyText
        holder.view.findViewById<TextView>(R.id.newsDate).text = newsItem.displayDate

        var imageUrl = newsItem.imageUrl

        Glide.with(holder.view)
            .load(imageUrl)
            .into(holder.view.findViewById(R.id.newsfeedMainImage))

        holder.newsItem = newsfeed[position]
    }
}

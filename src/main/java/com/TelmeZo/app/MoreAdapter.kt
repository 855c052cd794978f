/*
 * Feeds a list of More items to a RecyclerView. Each row is inflated from morepagerow, the item's
 * name goes into moreText, and its imageUrl is passed to loadFromUrl on moreIcon.
 */
package com.TelmeZo.app

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import talmelia.faker.loadFromUrl

class MoreAdapter(val moreItems: List<More>): RecyclerView.Adapter<CustomViewHolderMore>(){

    /**
     * The row count is the list size, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return moreItems.size
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderMore {
        val layoutInflater = LayoutInflater.from(parent.context)

        val customView = layoutInflater.inflate(R.layout.morepagerow,parent,false)

        return CustomViewHolderMore(customView)
    }

    override fun onBindViewHolder(holder: CustomViewHolderMore, position: Int) {
        val morePageItem = moreItems.get(position)

        val imageUrl = morePageItem.imageUrl

        val itemName = holder.view.findViewById<TextView>(R.id.moreText)
        itemName.text = morePageItem.name
        
        val imageView = holder.view.findViewById<ImageView>(R.id.moreIcon)
        imageView.loadFromUrl(imageUrl)
        // The bound item is stored on the holder, so each recycled row carries the item it
        // currently shows.
        holder.moreItem = morePageItem

    }
}

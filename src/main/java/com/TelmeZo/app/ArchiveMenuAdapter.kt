/*
 * Binds a list of archive menu options to rows, one row per option, each showing its icon, title
 * and subtitle from the archive_menu_row layout.
 */
package com.TelmeZo.app

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ArchiveMenuAdapter(options:List<ArchiveMenuOptions>):RecyclerView.Adapter<CustomViewHolderArchiveMenu>()  {
    val options:List<ArchiveMenuOptions>
    init{
        this.options = options
    }

    /**
     * The row count follows the list given at construction.
     */
    override fun getItemCount(): Int {
        println(options.size)
        return options.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolderArchiveMenu {
        val layoutInflator = LayoutInflater.from(parent.context)
        val customViewHolder = CustomViewHolderArchiveMenu(layoutInflator.inflate(R.layout.archive_menu_row,parent,false))
        return customViewHolder

    }

    override fun onBindViewHolder(holder: CustomViewHolderArchiveMenu, position: Int) {
        val option = options.get(position)
        val icon = holder.view.findViewById<ImageView>(R.id.iconImage)
        icon.setImageResource(option.iconImage)
        holder.view.findViewById<TextView>(R.id.archive_option_title).text = option.title
        holder.view.findViewById<TextView>(R.id.archive_option_subtitle).text = option.subtitle
        // Keeps the bound option on the holder so the row's own option is at hand later; holders
        // are reused, so this replaces the option from the row's previous position.
        holder.option = option

    }


}

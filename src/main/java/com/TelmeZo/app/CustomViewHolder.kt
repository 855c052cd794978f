/*
 * A RecyclerView row holder wires the row's show and host buttons to open the show or host detail
 * activity. It passes the choice through the shared selectedShow or selectedHost property, which
 * is set before the activity starts.
 */
package com.TelmeZo.app

import android.content.Intent
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolder(val view: View, var show: Schedule? = null) : RecyclerView.ViewHolder(view) {


    init {

        view.findViewById<ImageButton>(R.id.showsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // show is read when the button is tapped, so the adapter must assign it before
                // then; if show is null, this throws NullPointerException and no activity starts.
                selectedShow = show?.showName ?: throw NullPointerException()
                val intent = Intent(view.context, SelectedShowActivity::class.java)
                view.context.startActivity(intent)

            }
        })

        view.findViewById<ImageButton>(R.id.hostButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectedHost = show?.hostName ?: throw NullPointerException()
                val intent = Intent(view.context, SelectedHostActivity::class.java)
                view.context.startActivity(intent)
            }
        })
    }

}

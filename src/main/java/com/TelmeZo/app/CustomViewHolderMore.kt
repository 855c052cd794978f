/*
 * Makes each row of the more list clickable: the row named "Your Subscription" opens
 * SubscriptionMainActivity, and every other row hands its linkUrl to whatever app handles
 * ACTION_VIEW.
 */
package com.TelmeZo.app

import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolderMore(val view: View, var moreItem: More? = null): RecyclerView.ViewHolder(view) {
    companion object {
        /**
         * Readable from anywhere, but assignable only inside this class.
         */
        var audioUrl = "audioURL"
            private set
    }
    init {

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if(moreItem?.name=="Your Subscription"){
                    val call = Intent(view.context, SubscriptionMainActivity::class.java)
                    view.context.startActivity(call)
                }
                else {
                    val openURL = Intent(Intent.ACTION_VIEW)
                    openURL.data = Uri.parse(moreItem?.linkUrl)
                    view.context.startActivity(openURL)
                }
            }
        })
    }

}

/*
 * Opens a newsfeed item when its row is tapped, gated by subscription. Items that exist and are
 * not exclusive go straight to NewsDetailActivity, with their fields passed as string-keyed
 * extras. Anything else, including a row with no item bound, checks the paidSubscription
 * preference: subscribers get the same detail screen and everyone else is sent to
 * ExclusiveContentActivity.
 */
package com.TelmeZo.app

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolderNewsfeed(val view: View, var newsItem: Newsfeed? = null) : RecyclerView.ViewHolder(view) {
    lateinit var preferenceProvider: PreferenceProvider

    init {
        // Initialise preference provider
        preferenceProvider = PreferenceProvider(view.context)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // For example, exclusive = true with paidSubscription false skips this branch and
                // the paid branch below, landing on ExclusiveContentActivity.
                if (newsItem != null && newsItem!!.exclusive == false) {
                    val callDetail = Intent(view.context, NewsDetailActivity::class.java)
                    callDetail.putExtra("videoURL", newsItem?.videoUrl)
                    callDetail.putExtra("callToActionName", newsItem?.callToActionName)
                    callDetail.putExtra("callToActionURL", newsItem?.callToActionUrl)
                    callDetail.putExtra("hasCta", newsItem?.hasCTA)
                    callDetail.putExtra("headline", newsItem?.title)
                    callDetail.putExtra("imageURL", newsItem?.imageUrl)
                    callDetail.putExtra("bodyText", newsItem?.bodyText)
                    callDetail.putExtra("date", newsItem?.displayDate)
                    callDetail.putExtra("ctaType", newsItem?.ctaType)
                    callDetail.putExtra("download", newsItem?.download)
                    callDetail.putExtra("downloadText", newsItem?.downloadText)
                    view.context.startActivity(callDetail)
                } else {
                    // exclusive content is only opened for paying subscribers
                    if(preferenceProvider.getBool("paidSubscription")) {
                        // Builds the same eleven extras under the same keys as the free branch, so
                        // a key added or renamed in one branch must change in the other too.
                        val callDetail = Intent(view.context, NewsDetailActivity::class.java)
                        callDetail.putExtra("videoURL", newsItem?.videoUrl)
                        callDetail.putExtra("callToActionName", newsItem?.callToActionName)
                        callDetail.putExtra("callToActionURL", newsItem?.callToActionUrl)
                        callDetail.putExtra("hasCta", newsItem?.hasCTA)
                        callDetail.putExtra("headline", newsItem?.title)
                        callDetail.putExtra("imageURL", newsItem?.imageUrl)
                        callDetail.putExtra("bodyText", newsItem?.bodyText)
                        callDetail.putExtra("date", newsItem?.displayDate)
                        callDetail.putExtra("ctaType", newsItem?.ctaType)
                        callDetail.putExtra("download", newsItem?.download)
                        callDetail.putExtra("downloadText", newsItem?.downloadText)
                        view.context.startActivity(callDetail)
                    }
                    else {
                        // The exclusive screen gets no extras, so nothing about the tapped item is
                        // passed along.
                        val callExclusive = Intent(view.context, ExclusiveContentActivity::class.java)
                        view.context.startActivity(callExclusive)
                    }
                }
            }
        })
    }
}

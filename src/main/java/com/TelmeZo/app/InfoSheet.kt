package com.TelmeZo.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The host sheet: infoHost's name, description and artwork, with a button for each of its
 * facebook, instagram and soundcloud links. CustomViewHolderHostArchive stores the host in
 * infoHost before showing the sheet, writing "null" for a missing link.
 */
class InfoSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.info_sheet, container, false)
        val host = infoHost

        view.findViewById<TextView>(R.id.infoName).text = host.name
        view.findViewById<TextView>(R.id.infoDescription).text = host.description
        Glide.with(this).load(host.hostArtworkUrl).into(view.findViewById<ImageView>(R.id.infoArtwork))

        offerLink(view.findViewById(R.id.facebookButton), host.facebookUrl)
        offerLink(view.findViewById(R.id.instagramButton), host.instagramUrl)
        offerLink(view.findViewById(R.id.soundcloudButton), host.soundcloudUrl)

        return view
    }

    // A link stored as "null", empty or missing hides its button; any other opens in a viewer.
    private fun offerLink(button: Button, url: String?) {
        if (url.isNullOrEmpty() || url == "null") {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(url)
            startActivity(openURL)
        }
    }
}

/*
 * Shows the archive menu, a list of fixed entries for the archive's sections. onStart sets up the
 * list, gets a RadioManager for the context and sets currentPage to "archive". onResume then binds
 * the radio manager. Each option carries a destination name, which the adapter only stores on its
 * row.
 */
package com.TelmeZo.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.TelmeZo.app.player.RadioManager

class ArchiveMenuFragment : Fragment() {

    /**
     * Set in onStart and used in onResume; the lifecycle runs onStart before onResume, so the
     * lateinit is set by then.
     */
    lateinit var radioManager: RadioManager

    /**
     * Seven entries, shown in this order; destination is a plain string naming the target, and the
     * last field is a drawable resource id for the row icon.
     */
    var menuOptions:List<ArchiveMenuOptions> = arrayListOf(
        ArchiveMenuOptions(
            "Latest Content",
            "Full archive from latest to oldest",
            "ArchiveFragment",
            R.drawable.ic_radio_black_24dp
        ),
        ArchiveMenuOptions(
            "Premium Content",
            "All subscriber only content",
            "PremiumContent",
            R.drawable.ic_credit_card_black_24dp
        ),
        ArchiveMenuOptions(
            "Hosts",
            "Browse our list of hosts",
            "HostsFragment",
            R.drawable.ic_person_40dp
        ),
        ArchiveMenuOptions(
            "Shows",
            "Browse our list of shows",
            "ShowsFragment",
            R.drawable.ic_headset_40dp
        ),
        ArchiveMenuOptions(
            "Downloads",
            "Browse your downloaded episodes",
            "DownloadsFragment",
            R.drawable.ic_cloud_download_white_24dp
        ),
        ArchiveMenuOptions(
            "Favourites",
            "Your list of favourited episodes",
            "FavouritesFragment",
            R.drawable.heart_filled
        ),
        ArchiveMenuOptions(
            "Following",
            "A feed of everyone you follow",
            "FollowingFragment",
            R.drawable.ic_person_add_40dp
        )
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.archive_menu, container, false)

        return view
    }

    override fun onStart() {
        super.onStart()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.archive_menu)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Obtained again on every start from the fragment's context.
        radioManager = RadioManager.with(requireContext())

        currentPage = "archive"

        // onStart already runs on the main thread, so runOnUiThread runs this block at once; a new
        // adapter is set on every start.
        activity?.runOnUiThread(object:Runnable{
            override fun run() {
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.archive_menu)
                recyclerView.adapter = ArchiveMenuAdapter(menuOptions)
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Bound on every resume, using the manager created in onStart.
        radioManager.bind()
    }



    override fun onDestroy() {
        super.onDestroy()
        println("destroyed")
    }


}

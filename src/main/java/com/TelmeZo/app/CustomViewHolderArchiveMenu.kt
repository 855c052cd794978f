/*
 * A row holder for the archive menu list that turns the bound option's destination string into a
 * screen. On a tap it compares the string against fixed names and starts the matching activity.
 * For most matches it also records a page key in the shared currentPage property. The adapter
 * assigns option, and the listener reads it only at tap time. A separate helper swaps a fragment
 * into the hosting activity's container.
 */
package com.TelmeZo.app

import android.content.Intent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class CustomViewHolderArchiveMenu(
    val view: View,
    var option: ArchiveMenuOptions? = null
) : RecyclerView.ViewHolder(view) {


    init {
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // A null option gives a null destination, which matches none of the checks below,
                // so the tap does nothing; matches are exact and case-sensitive.
                var destination = option?.destination
                // This branch starts the archive activity but leaves currentPage as it was, unlike
                // the branches after it.
                if (destination == "ArchiveFragment") {
                    val intent = Intent(view.context, ArchiveActivity::class.java)
                    view.context.startActivity(intent)



                }

                if (destination == "PremiumContent") {
                    val intent = Intent(view.context, PremiumContentActivity::class.java)
                    view.context.startActivity(intent)
                    currentPage = "premiumContent"

                }

                if (destination == "HostsFragment") {
                    val intent = Intent(view.context, HostsActivity::class.java)
                    view.context.startActivity(intent)
                    currentPage = "hosts"

                }

                if (destination == "ShowsFragment") {
                    val intent = Intent(view.context, ShowsActivity::class.java)
                    view.context.startActivity(intent)
                    currentPage = "shows"

                }

                if (destination == "DownloadsFragment") {
                    val intent = Intent(view.context, DownloadsActivity::class.java)
                    view.context.startActivity(intent)
                    currentPage = "downloads"

                }

                if (destination == "FavouritesFragment") {
                    val intent = Intent(view.context, FavouritesFragment::class.java)
                    view.context.startActivity(intent)
                    currentPage = "favourites"

                }

                if (destination == "FollowingFragment") {
                    val intent = Intent(view.context, FollowingFragment::class.java)
                    view.context.startActivity(intent)
                    currentPage = "following"

                }

            }
        })
    }


    /**
     * The view's context must be an AppCompatActivity, or the cast throws ClassCastException;
     * replace removes whatever fragment is in fragmentContainer, and commit schedules the change
     * rather than applying it at once.
     */
    fun loadFragment(fragment: Fragment){
        val activity = view.context as AppCompatActivity
        val transaction = activity.supportFragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();
    }


}

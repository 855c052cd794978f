/*
 * Binds one host row of the archive list. A tap on the row or its shows button records the host in
 * top-level values and opens SelectedHostActivity, and a right swipe finishes the hosting
 * activity. The follow button toggles the host's name in a string set in the "follows"
 * preferences, and the video button fills in missing social URLs before showing an InfoSheet. Each
 * handler reads the hosts property at click time, so it must be assigned before any click or the
 * !! dereferences throw.
 */
package com.TelmeZo.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class CustomViewHolderHostArchive(val view: View, var hosts: Hosts? = null): RecyclerView.ViewHolder(view) {
    // cache for shared preferences
    lateinit var sharedPreferences: SharedPreferences

    init {
        // Initialise sharedPreferences
        sharedPreferences = view.context.getSharedPreferences("follows", Context.MODE_PRIVATE)

        // listen for taps or swipes to view.
        view.setOnTouchListener(object : OnSwipeTouchListener() {
            // A left swipe only logs; it neither navigates nor changes follow state.
            override fun onSwipeLeft() {
                println("Left")
            }
            // A touch that ends without a swipe is a tap, which opens the host's shows; every event
            // goes to the base class's swipe handling, and its result is returned unchanged.
            override fun onTouch(event: MotionEvent): Boolean {
                val swiped = super.onTouch(event);
                if (event.action == MotionEvent.ACTION_UP && !swiped) tapped();
                return swiped;
            }
            // Closes the hosts screen, back to the archive menu that opened it.
            override fun onSwipeRight() {
                (view.context as AppCompatActivity).finish()
                println("Right")
            }

        })
        // follow
        view.findViewById<ImageButton>(R.id.followButton).apply {
            this.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Follow state is kept by host name, so two hosts with the same name share one
                    // entry.
                    val followList = sharedPreferences.getStringSet("follow list", setOf("",""))
                    println(followList)
                    // toggle the host in the stored follow list
                    if(followList!!.contains(hosts?.name!!)){
                        // Unfollow path: the key is removed and committed synchronously, then the
                        // set without this host is written back with apply, and the icon returns
                        // to the add-person image.
                        followList.remove(hosts?.name!!)
                        val editor=sharedPreferences.edit()
                        editor.remove("follow list")
                        editor.commit()
                        sharedPreferences.edit().putStringSet("follow list", followList).apply()
                        view.findViewById<ImageButton>(R.id.followButton).setImageResource(R.drawable.ic_person_add_40dp)
                    } else {
                        println("the array value is:" + followList.plus(setOf(hosts?.name!!)))
                        // plus returns a new set with this host's name added, and that set
                        // replaces the stored one before the icon switches to the followed image.
                        sharedPreferences.edit().putStringSet("follow list", followList.plus(setOf(hosts?.name!!))).apply()
                        view.findViewById<ImageButton>(R.id.followButton).setImageResource(R.drawable.ic_person_40dp)
                    }

                }

            })
        }
        // shows
        view.findViewById<ImageButton>(R.id.showsButton).apply {
            this.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    tapped()
                }

            })
        }
        // video
        view.findViewById<ImageButton>(R.id.liveVideo).apply {
            this.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {

                    // Missing Facebook, Instagram and SoundCloud URLs become the literal string
                    // "null", so all three are non-null when the host goes into infoHost and the
                    // sheet opens.
                    if(hosts?.facebookUrl == null) {
                        hosts?.facebookUrl = "null"
                    }
                    if(hosts?.instagramUrl == null) {
                        hosts?.instagramUrl = "null"
                    }
                    if(hosts?.soundcloudUrl == null) {
                        hosts?.soundcloudUrl = "null"
                    }

                    infoHost = hosts!!
                    val appCompatActivity = view.context as AppCompatActivity

                    val infoSheet = InfoSheet()

                    infoSheet.show(appCompatActivity.supportFragmentManager, infoSheet.tag)

                }

            })
        }

    }
    fun tapped(){
        // Copies name, description and artwork URL into top-level values, then starts
        // SelectedHostActivity with an intent carrying no extras.
        selectedHost = hosts!!.name
        selectedHostDescription = hosts!!.description
        selectedHostArtworkURL = hosts!!.hostArtworkUrl
        val shows = Intent(view.context, SelectedHostActivity::class.java)
        view.context.startActivity(shows)
    }
    fun loadFragment(fragment: Fragment) {
        // Replaces whatever is in fragmentContainer of the hosting activity; the transaction is
        // not added to the back stack.
        val activity = view.context as AppCompatActivity
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }

}

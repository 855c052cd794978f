/*
 * Holds one row of a shows list and wires its gestures once, in init. A right swipe finishes the
 * hosting activity. The two image buttons copy fields of the bound Shows into the shared variables
 * selectedShow, selectedShowDescription, selectedShowArtworkURL or selectedHost, and then start
 * SelectedShowActivity or SelectedHostActivity. The handlers read shows only when tapped, so it
 * must be assigned before any tap.
 */
package com.TelmeZo.app

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * shows is mutable and null by default, so an adapter can reuse the holder by reassigning it
 * instead of rebuilding the listeners.
 */
class CustomViewHolderShowsArchive(val view: View, var shows : Shows? = null) : RecyclerView.ViewHolder(view){
    init{
        // Swipe right returns to the archive menu
        view.setOnTouchListener(object: OnSwipeTouchListener(){
            override fun onTouch(event: MotionEvent): Boolean {
                return super.onTouch(event)
            }

            override fun onSwipeLeft(){
                println("Left")
            }
            override fun onSwipeRight(){
                // Closes the shows screen, back to the archive menu that opened it, then records the
                // page name.
                (view.context as AppCompatActivity).finish()
                currentPage = "archive menu"
                println("Right")
            }
        })

        view.findViewById<ImageButton>(R.id.showsButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The values are stored before startActivity, so they already hold this row's data
                // when the new activity opens; shows!! throws if no Shows was bound.
                selectedShow = shows!!.name
                selectedShowDescription = shows!!.description
                selectedShowArtworkURL = shows!!.artworkUrl
                println("tapped")
                    view.apply {
                    val intent = Intent(context, SelectedShowActivity::class.java)
                    context.startActivity(intent)
                }
            }

        })

        view.findViewById<ImageButton>(R.id.hostButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Only the host is copied, so the show variables keep whatever an earlier tap left
                // in them.
                selectedHost = shows!!.host
                view.apply {
                    val intent = Intent(context, SelectedHostActivity::class.java)
                    context.startActivity(intent)
                }
            }

        })
    }

    // Helper method to load the fragment
    fun loadFragment(fragment: Fragment) {
        // Replaces any fragment in fragmentContainer, and commit() schedules the transaction
        // rather than running it at once.
        val fragmentManager = (view.context as AppCompatActivity).supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }


}

package com.TelmeZo.app

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages for ScheduleTabbedActivity's ViewPager2: one DemoFragment per tab, told its name through
 * the "fragmentName" argument. The names follow the tab labels the activity sets.
 */
class TabsPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, private val numberOfTabs: Int) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    private val tabNames = listOf("Music", "Movies", "Books")

    override fun getItemCount(): Int {
        return numberOfTabs
    }

    override fun createFragment(position: Int): Fragment {
        val fragment = DemoFragment()
        val bundle = Bundle()
        bundle.putString("fragmentName", tabNames.getOrElse(position) { "Tab " + (position + 1) })
        fragment.arguments = bundle
        return fragment
    }
}

/*
 * Builds a screen with three swipeable pages under a tab bar. After the layout is set, the tab bar
 * is styled white on the primary dark color. A TabsPagerAdapter is given to the ViewPager2. A
 * TabLayoutMediator then links the tabs to the pages, naming each tab by its position.
 */
package com.TelmeZo.app

import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ScheduleTabbedActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_tabbed_activity)

        findViewById<TabLayout>(R.id.tab_layout).setSelectedTabIndicatorColor(Color.WHITE)
        findViewById<TabLayout>(R.id.tab_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        findViewById<TabLayout>(R.id.tab_layout).setTabTextColors(ContextCompat.getColorStateList(this, android.R.color.white))
        // This mode is replaced on the next line, so only the scrollable mode stays in effect.
        findViewById<TabLayout>(R.id.tab_layout).tabMode = TabLayout.MODE_FIXED
        findViewById<TabLayout>(R.id.tab_layout).tabMode = TabLayout.MODE_SCROLLABLE

        // The page count of 3 matches the three labels the mediator assigns for positions 0 to 2.
        val adapter = TabsPagerAdapter(supportFragmentManager, lifecycle, 3)
        findViewById<ViewPager2>(R.id.tabs_viewpager).adapter = adapter
        findViewById<ViewPager2>(R.id.tabs_viewpager).isUserInputEnabled = true
        // The callback runs once per page position to set up its tab; attach() then keeps the
        // selected tab and the visible page in step both ways.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tab_layout),
            findViewById<ViewPager2>(R.id.tabs_viewpager))
        { tab, position ->
            when (position) {
                0 -> {
                    tab.text = "Music"
                }
                1 -> {
                    tab.text = "Movies"
                }
                2 -> {
                    tab.text = "Books"
                }
            }
            // The safe call skips tinting when a tab has no icon; otherwise SRC_ATOP paints the
            // icon white over its own shape.
            tab.icon?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE,BlendModeCompat.SRC_ATOP))
        }.attach()
    }

}

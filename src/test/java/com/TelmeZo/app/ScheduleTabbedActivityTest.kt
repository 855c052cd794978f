/*
 * Opens the tabbed schedule screen and checks each of its three tabs. After a tab is selected, the
 * main looper is idled so its page is attached. The fragment tagged f plus the tab index must then
 * show the same name as the tab.
 */
package com.TelmeZo.app

import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ScheduleTabbedActivityTest {
    @Test
    fun threeTabsEachShowingItsName() {
        val activity = Robolectric.buildActivity(ScheduleTabbedActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(3, tabs.tabCount)
        for (i in 0 until 3) {
            tabs.getTabAt(i)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            val page = activity.supportFragmentManager.findFragmentByTag("f$i")!!.requireView()
            assertEquals(listOf("Music", "Movies", "Books")[i], tabs.getTabAt(i)!!.text)
            assertEquals(tabs.getTabAt(i)!!.text, page.textOf(R.id.fragment_name))
        }
    }
}

package com.TelmeZo.app

import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun boot() {
        PhoneHost.boot()
    }

    @Test
    fun startShowsLiveAndNavigationLoadsEachTab() {
        val activity = PhoneHost.launch().get()
        PhoneHost.run(200)
        val container = { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) }
        assertTrue(container() is LiveFragment)
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        for ((item, type, page) in listOf(
            Triple(R.id.archive, ArchiveMenuFragment::class.java, "archive"),
            Triple(R.id.schedule, ScheduleFragment::class.java, "schedule"),
            Triple(R.id.more, MoreFragment::class.java, "more"),
            Triple(R.id.live, LiveFragment::class.java, "live"))) {
            nav.selectedItemId = item
            PhoneHost.run(100)
            assertTrue(type.isInstance(container()))
            assertEquals(page, currentPage)
        }
    }
}

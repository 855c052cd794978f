/*
 * Robolectric tests of the Latest Content screen and ArchiveFragment. Each boots through
 * archiveTab, changes what PhoneHost.backend holds or how it replies, and then triggers a refresh
 * through pull. PhoneHost runs until the list, the spinner or the saved lists show the outcome.
 * The tests also check that a refused refresh keeps every list it was about to replace.
 */
package com.TelmeZo.app

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.host.PhoneHost

/**
 * The tall screen lets each RecyclerView lay out all its rows, which rows() reads as children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ArchiveActivityTest {
    @Test
    fun showsTheHeldArchiveRefreshesItNewestFirstAndSaysWhenEmpty() {
        // Dates decide the order: b is newer than a, so it comes first.
        val main = archiveTab(ep("a", "2024-01-01"), ep("b", "2024-02-01"))
        val latest = menu(main, 0)
        assertEquals(listOf("T-b", "T-a"), titles(latest))
        assertNull(empty(latest))
        // c is newer than both, so after the refresh it heads the list.
        PhoneHost.backend.put("episodes", listOf(ep("a", "2024-01-01"), ep("b", "2024-02-01"), ep("c", "2024-03-01")))
        assertTrue(pull(latest) { titles(latest) == listOf("T-c", "T-b", "T-a") })
        assertFalse(latest.findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing)
        // An empty JSON array empties the list and shows the empty message.
        PhoneHost.backend.put("episodes", "[]")
        assertTrue(pull(latest) { empty(latest) == "There are currently no episodes!" })
        assertEquals(emptyList<String>(), titles(latest))
    }

    @Test
    fun archiveFragmentShowsTheHeldArchiveAndRefreshesItWithTheDefaultSettings() {
        val main = archiveTab(ep("a", "2024-01-01"), ep("b", "2024-02-01"))
        // Nothing in the app shows this fragment (the menu opens ArchiveActivity): it goes where the tabs' fragments go.
        val fragment = ArchiveFragment()
        main.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
        // Gives the fragment time to bind the held archive.
        PhoneHost.run(100)
        assertEquals(listOf("T-b", "T-a"), titles(main))
        PhoneHost.backend.put("episodes", listOf(ep("a", "2024-01-01"), ep("b", "2024-02-01"), ep("c", "2024-03-01")))
        assertTrue(pull(main) { titles(main) == listOf("T-c", "T-b", "T-a") })
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing)
        // The fragment's refresh asks the backend for this path.
        assertTrue(PhoneHost.backend.requests().any { it == "/Episode/" })
        // A 500 reply must stop the spinner, toast refresh_failed and leave archiveJSON at its
        // three episodes.
        PhoneHost.backend.reply("episodes", "", 500)
        assertTrue(pull(main) { !main.findViewById<SwipeRefreshLayout>(R.id.refreshArchive).isRefreshing })
        assertEquals(main.getString(R.string.refresh_failed) to 3, ShadowToast.getTextOfLatestToast() to archiveJSON.size)
        // The answer to a refresh comes after the fragment's view has gone.
        PhoneHost.backend.reply("episodes", "[]")
        main.findViewById<SwipeRefreshLayout>(R.id.refreshArchive).pull()
        // Replacing the fragment destroys its view before the "[]" reply arrives.
        main.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ArchiveMenuFragment()).commitNow()
        // archiveJSON is still emptied even though the view is gone.
        assertTrue(PhoneHost.runUntil { archiveJSON.isEmpty() })
        // Runs on so any late callback on the gone view happens within the test.
        PhoneHost.run(300)
    }

    @Test
    fun aRefreshTheServerRefusesStopsTheSpinnerSaysSoAndKeepsEachList() {
        val main = archiveWith(listOf(host("Ann", 1)), listOf(Shows("Dawn", "Ann", "{base}img/d.png", "Mornings", 1)), ep("a", "2024-01-01", ex = "TRUE"))
        // Rows 0 and 1 (Latest and Premium) both refresh episodes; rows 2 and 3 refresh hosts and
        // shows.
        for ((row, layout, collection) in listOf(Triple(0, R.id.refreshArchive, "episodes"), Triple(1, R.id.refreshArchive, "episodes"),
                Triple(2, R.id.refreshHostArchive, "hosts"), Triple(3, R.id.refreshShowsArchive, "shows"))) {
            val screen = menu(main, row)
            PhoneHost.backend.reply(collection, """{"error":"busy"}""", 503)
            assertTrue(pull(screen, layout) { !screen.findViewById<SwipeRefreshLayout>(layout).isRefreshing })
            assertEquals(main.getString(R.string.refresh_failed), ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
        // Each collection kept its single item through the refused refreshes.
        assertEquals(listOf(1, 1, 1), listOf(archiveJSON.size, hostJSON.size, showsJSON.size))
    }
}

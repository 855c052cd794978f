/*
 * Puts SelectedHostAdapter and then SelectedShowAdapter, each built from the full archive, on the
 * host screen's list. Checks how a row binds and what a tap does under the paidSubscription
 * preference, which is reset to false at the start of each round.
 */
package com.TelmeZo.app

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class SelectedHostAdapterTest {
    @Test
    fun rowsBindAnEpisodeAndATapPlaysItUnderTheSubscriptionRules() {
        val main = archiveWith(listOf(host("Ann", 1)), listOf(Shows("Dawn", "Ann", "{base}img/d.png", "Mornings", 1)),
            ep("a", "2024-01-01"), ep("b", "2024-02-01", ex = "TRUE"))
        val hosts = menu(main, 2)
        rows(hosts, R.id.recyclerView_HostArchive)[0].tap(R.id.showsButton)
        val screen = next(hosts)!!
        // Nothing in the app hands these adapters a list: each is given the host's episodes on the host's screen.
        for (adapter in listOf(SelectedHostAdapter(archiveJSON), SelectedShowAdapter(archiveJSON))) {
            PreferenceProvider(screen).putBool("paidSubscription", false)
            screen.findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter = adapter
            PhoneHost.run(50)
            val row = { i: Int -> rows(screen)[i] }
            // Row 0 is episode b, the newer one, and its date is shown after "on ".
            assertEquals(listOf("Dawn", "on 2024-02-01", "Ann", "T-b"), listOf(R.id.show, R.id.date, R.id.host, R.id.episode).map { row(0).text(it) })
            // Without a subscription the exclusive episode opens ExclusiveContentActivity and
            // nothing else is started. A free one plays its own URL, shows the sheet and is stored
            // as the last played title.
            touch(row(0))
            assertEquals(listOf(ExclusiveContentActivity::class.java.name), generateSequence { opened(screen) }.toList())
            touch(row(1))
            assertTrue(plays(url("a")))
            assertTrue(sheetShown(screen))
            assertEquals("T-a", PreferenceProvider(screen).getString("last played episode"))
            PreferenceProvider(screen).putBool("paidSubscription", true)
            touch(row(0))
            // With a subscription the exclusive episode plays its "-full" URL.
            assertTrue(plays(url("b-full")))
        }
    }
}

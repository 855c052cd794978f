/*
 * Opens the host list and the show list from the main menu and follows each row's episodes button,
 * checking the next screen's episodes or empty message. Episodes match by their own host or show
 * field and are listed newest first. Ann's screen shows c and a because b names host Bo, and
 * Dawn's shows b and a because c names show Dusk; Cy and Noon match nothing and get the message.
 */
package com.TelmeZo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class SelectedHostActivityTest {
    @Test
    fun aHostsOrAShowsEpisodesOrTheirEmptyMessage() {
        val main = archiveWith(listOf(host("Ann", 1), host("Cy", 2)),
            listOf(Shows("Dawn", "Ann", "{base}img/d.png", "Mornings", 1), Shows("Noon", "Cy", "{base}img/n.png", "Middays", 2)),
            ep("a", "2024-01-01"), ep("b", "2024-02-01", host = "Bo"), ep("c", "2024-03-01", show = "Dusk"))
        val hosts = menu(main, 2)
        val byHost = { i: Int -> rows(hosts, R.id.recyclerView_HostArchive)[i].tap(R.id.showsButton).let { next(hosts)!! } }
        byHost(0).let { assertEquals(listOf("T-c", "T-a"), titles(it)); assertNull(empty(it)) }
        byHost(1).let { assertEquals(emptyList<String>(), titles(it)); assertEquals("There are currently no episodes available from this host!", empty(it)) }
        val shows = menu(main, 3)
        val byShow = { i: Int -> rows(shows, R.id.recyclerView_ShowsArchive)[i].tap(R.id.showsButton).let { next(shows)!! } }
        byShow(0).let { assertEquals(listOf("T-b", "T-a"), titles(it)); assertNull(empty(it)) }
        byShow(1).let { assertEquals(emptyList<String>(), titles(it)); assertEquals("There are currently no episodes available from this show!", empty(it)) }
    }
}

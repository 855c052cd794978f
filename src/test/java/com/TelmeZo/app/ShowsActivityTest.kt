/*
 * Opens the show list from the main menu and checks that rows follow each show's order number, not
 * the order given. The shows button opens that show's episodes and the host button the host's,
 * newest first. A refresh replaces the list with the backend's, and a touch dragged 400 sideways
 * finishes the screen.
 */
package com.TelmeZo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ShowsActivityTest {
    @Test
    fun showsByOrderOpenTheShowsAndTheHostsEpisodes() {
        val main = archiveWith(listOf(host("Ann", 1), host("Bo", 2)),
            listOf(Shows("Dusk", "Bo", "{base}img/u.png", "Evenings", 3), Shows("Dawn", "Ann", "{base}img/d.png", "Mornings", 1)),
            ep("a", "2024-01-01"), ep("b", "2024-02-01", host = "Bo"), ep("c", "2024-03-01", host = "Bo", show = "Dusk"))
        val shows = menu(main, 3)
        val row = { i: Int -> rows(shows, R.id.recyclerView_ShowsArchive)[i] }
        assertEquals(listOf("Dawn Ann", "Dusk Bo"), (0..1).map { row(it).text(R.id.ShowName) + " " + row(it).text(R.id.ShowHost) })
        row(0).tap(R.id.showsButton)
        assertEquals(listOf("T-b", "T-a"), titles(next(shows)!!))
        row(1).tap(R.id.hostButton)
        // Dusk's host is Bo, so c and b are listed and a is not.
        assertEquals(listOf("T-c", "T-b"), titles(next(shows)!!))
        PhoneHost.backend.put("shows", listOf(Shows("Dusk", "Bo", "{base}img/u.png", "Evenings", 0)))
        assertTrue(pull(shows, R.id.refreshShowsArchive) { rows(shows, R.id.recyclerView_ShowsArchive).map { it.text(R.id.ShowName) } == listOf("Dusk") })
        touch(row(0), dx = 400f)
        assertTrue(shows.isFinishing)
    }
}

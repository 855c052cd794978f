/*
 * Checks the host list, and holds helpers that other archive tests share. Hosts are sorted by
 * order, and follow toggles both the follows preference and the button icon. Taps open the host
 * page, the host's episodes and an info sheet of social links. host() builds a Hosts with the text
 * "null" for each absent link. archiveWith() puts the hosts and shows into the data served at
 * start.
 */
package com.TelmeZo.app

import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

/**
 * Social links default to the text "null", which the info sheet treats as no link.
 */
internal fun host(name: String, order: Int, fb: String = "null", ig: String = "null", sc: String = "null") =
    Hosts(name, "{base}img/$name.png", "About $name", fb, ig, sc, order)

/** The archive tab with these hosts and shows (and their episodes) fetched at the start. */
internal fun archiveWith(hosts: List<Hosts>, shows: List<Shows>, vararg eps: Episodes) =
    archiveTab(*eps, data = mapOf("hosts" to hosts, "shows" to shows))

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class HostsActivityTest {
    @Test
    fun hostsByOrderFollowToggleOpenTheirEpisodesAndTheInfoSheet() {
        // Orders 2 and 1 put the second host first in the list. The first host has a Facebook and
        // a SoundCloud link, and no Instagram link.
        val main = archiveWith(listOf(host("Ann", 2, fb = "https://fb.example/ann", sc = "https://sc.example/ann"), host("Bo", 1)),
            listOf(Shows("Dawn", "Ann", "{base}img/d.png", "Mornings", 1)), ep("a", "2024-01-01"))
        val hosts = menu(main, 2)
        assertEquals(listOf("Bo", "Ann"), rows(hosts, R.id.recyclerView_HostArchive).map { it.text(R.id.HostName) })
        val ann = { rows(hosts, R.id.recyclerView_HostArchive)[1] }
        val follows = { hosts.getSharedPreferences("follows", Context.MODE_PRIVATE).getStringSet("follow list", null) }
        ann().tap(R.id.followButton)
        // The stored follow set keeps an empty entry beside the names, so unfollowing leaves a set
        // holding only that entry, not no set at all.
        assertEquals(setOf("", "Ann"), follows())
        assertEquals(R.drawable.ic_person_40dp, ann().icon(R.id.followButton))
        ann().tap(R.id.followButton)
        assertEquals(setOf(""), follows())
        assertEquals(R.drawable.ic_person_add_40dp, ann().icon(R.id.followButton))
        touch(ann())
        // Counts every activity opened, so opening the host page a second time would fail this
        // check.
        assertEquals(1, generateSequence { opened(hosts) }.count { it == SelectedHostActivity::class.java.name })
        assertEquals("Ann", selectedHost)
        ann().tap(R.id.showsButton)
        assertEquals(listOf("T-a"), titles(next(hosts)!!))
        ann().tap(R.id.liveVideo)
        PhoneHost.run(100)
        val sheet = hosts.supportFragmentManager.fragments.filterIsInstance<InfoSheet>().single().requireView()
        assertEquals(listOf("Ann", "About Ann"), listOf(sheet.text(R.id.infoName), sheet.text(R.id.infoDescription)))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE),
            listOf(R.id.facebookButton, R.id.instagramButton, R.id.soundcloudButton).map { sheet.findViewById<View>(it).visibility })
        sheet.tap(R.id.soundcloudButton)
        assertEquals("https://sc.example/ann", opened(hosts))
        // A third host with order 0 must come first after the pull, so the list reads in order 0,
        // 1, 2.
        PhoneHost.backend.put("hosts", listOf(host("Ann", 2), host("Bo", 1), host("Cy", 0)))
        assertTrue(pull(hosts, R.id.refreshHostArchive) { rows(hosts, R.id.recyclerView_HostArchive).map { it.text(R.id.HostName) } == listOf("Cy", "Bo", "Ann") })
        // A touch that moves 400 sideways finishes the screen and opens nothing.
        touch(ann(), dx = 400f)
        assertTrue(hosts.isFinishing)
        assertEquals(null, opened(hosts))
    }
}

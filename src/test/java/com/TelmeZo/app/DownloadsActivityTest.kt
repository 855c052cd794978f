/*
 * Drives the archive's favourite, download and follow buttons, then checks what the Downloads,
 * Favourites and Following screens list. Each test builds the same archive with mine(). It acts on
 * rows of the latest list (menu entry 0) and of the host list (menu entry 2). It then reads all
 * three screens at once through lists().
 */
package com.TelmeZo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

/**
 * These texts must match the screens' empty messages exactly, because lists() compares them as
 * they are.
 */
private const val NO_DOWNLOADS = "You haven't downloaded any episodes yet!"
private const val NO_FAVOURITES = "You haven't selected any favourites yet!"
private const val NO_FOLLOWS = "You are not currently following anyone!"

/**
 * The tall screen set below lets each list lay out all of its rows, so row indexes reach every
 * episode.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class DownloadsActivityTest {
    /**
     * Episodes served as a, b, c appear in the latest list as c, b, a: the reverse of the served
     * order, not sorted by upload date.
     */
    private fun mine() = archiveWith(listOf(host("Ann", 1), host("Bo", 2)), listOf(Shows("Dawn", "Ann", "{base}img/d.png", "Mornings", 1)),
        ep("a", "2024-01-01"), ep("b", "2024-03-01", host = "Bo"), ep("c", "2024-02-01"))

    /** What the Downloads, Favourites and Following screens show: their rows' titles, or their empty message. */
    private fun lists(main: MainActivity) = (4..6).map { menu(main, it).let { a -> empty(a) ?: titles(a).joinToString() } }

    @Test
    fun downloadedFavouritedAndFollowedEpisodesNewestFirstOrTheirEmptyMessages() {
        val main = mine()
        assertEquals(listOf(NO_DOWNLOADS, NO_FAVOURITES, NO_FOLLOWS), lists(main))
        val latest = menu(main, 0)
        assertEquals(listOf("T-c", "T-b", "T-a"), titles(latest))
        // Rows 2 and 0 are episodes a and c. Favourites then list c before a, which is the latest
        // list's order rather than the order of the taps.
        rows(latest)[2].tap(R.id.faveButton)
        rows(latest)[0].tap(R.id.faveButton)
        rows(latest)[2].tap(R.id.downloadButton)
        // Waits until the shared sigIsDownloading flag drops, so the download has been stored
        // before the screens are read.
        assertTrue(PhoneHost.runUntil { !sigIsDownloading })
        // Row 0 of the host list is the host with order 1. Following that host lists episodes c
        // and a, while b, which has the other host, stays out.
        rows(menu(main, 2), R.id.recyclerView_HostArchive)[0].tap(R.id.followButton)
        assertEquals(listOf("T-a", "T-c, T-a", "T-c, T-a"), lists(main))
    }

    @Test
    fun removingTheLastFavouriteFollowOrDownloadEmptiesTheirScreensAgain() {
        val main = mine()
        val latest = menu(main, 0)
        // Each button is tapped twice, on and then off, so every screen must fall back to its
        // empty message rather than keep a stale row.
        rows(latest)[1].tap(R.id.faveButton)
        rows(latest)[1].tap(R.id.faveButton)
        rows(latest)[1].tap(R.id.downloadButton)
        assertTrue(PhoneHost.runUntil { !sigIsDownloading })
        rows(latest)[1].tap(R.id.downloadButton)
        val hosts = menu(main, 2)
        rows(hosts, R.id.recyclerView_HostArchive)[1].tap(R.id.followButton)
        rows(hosts, R.id.recyclerView_HostArchive)[1].tap(R.id.followButton)
        assertEquals(listOf(NO_DOWNLOADS, NO_FAVOURITES, NO_FOLLOWS), lists(main))
    }
}

/*
 * Robolectric tests of the Latest Content rows. They cover playing, pausing and the exclusive
 * lock, the favourite toggle, the video link and the swipe back. They also cover downloading and
 * deleting, and which audio subscribers get. Each test boots through archiveTab, opens menu row 0
 * and taps row buttons. Outcomes are read from icons, files, preferences, started activities and
 * the stats posts PhoneHost.backend receives.
 */
package com.TelmeZo.app

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.TelmeZo.app.player.PlaybackStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.host.PhoneHost
import java.io.File

/**
 * Downloads are looked for in the public Downloads directory by file name.
 */
internal fun downloaded(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
/**
 * True while any BottomSheetFragment is among the activity's fragments.
 */
internal fun sheetShown(a: AppCompatActivity) = a.supportFragmentManager.fragments.any { it is BottomSheetFragment }
/**
 * The class name for an intent with a component, otherwise its data, as for a video link.
 */
internal fun opened(a: AppCompatActivity): String? = shadowOf(a).nextStartedActivity?.let { it.component?.className ?: it.dataString }
/**
 * Waits until the service is playing and nowPlayingURL equals url exactly, so a local path and a
 * remote URL differ.
 */
internal fun plays(url: String) = PhoneHost.runUntil { PhoneHost.service.isPlaying && nowPlayingURL == url }
/**
 * The stats posts joined into one string, so checks match substrings.
 */
internal fun stats() = PhoneHost.backend.awaitPosts("stats").joinToString()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class CustomViewHolderArchiveTest {
    @Test
    fun rowPlaysPausesLocksExclusiveTogglesFavouriteOpensVideoAndSwipesBack() {
        // Rows are newest first: row 0 is the exclusive b, row 1 is a with its video link.
        val main = archiveTab(ep("a", "2024-01-01", video = "https://video.example/a"), ep("b", "2024-02-01", ex = "TRUE"))
        val latest = menu(main, 0)
        val row = { i: Int -> rows(latest)[i] }
        // Unpaid, the exclusive row shows a lock, and its tap opens ExclusiveContentActivity
        // instead of playing.
        assertEquals(R.drawable.ic_lock_40dp, row(0).icon(R.id.playButton))
        row(0).tap(R.id.playButton)
        assertEquals(ExclusiveContentActivity::class.java.name, opened(latest))
        row(1).tap(R.id.playButton)
        assertTrue(plays(url("a")))
        val prefs = PreferenceProvider(latest)
        // Playing stores the episode's details under "last played" keys.
        assertEquals(listOf(url("a"), "T-a", "Ann", "Dawn", "D-a"),
            listOf("audio", "episode", "host", "show", "description").map { prefs.getString("last played $it") })
        assertTrue(stats().contains("\"uploadDate\" : \"2024-01-01\", \"userID\" : \"android\", \"type\" : \"play\", \"exclusive\" : \"false\""))
        assertTrue(sheetShown(latest))
        // The position is saved under the audio URL and grows while it plays.
        assertTrue(PhoneHost.runUntil { prefs.getInt(url("a")) > 0 })
        // Tapping the playing row again pauses it.
        row(1).tap(R.id.playButton)
        assertTrue(PhoneHost.runUntil { PhoneHost.service.status == PlaybackStatus.PAUSED })
        val faves = { latest.getSharedPreferences("faves", Context.MODE_PRIVATE).getStringSet("fave list", null) }
        row(1).tap(R.id.faveButton)
        // Favourites are a string set of audio URLs in the "faves" preferences.
        assertTrue(faves()!!.contains(url("a")))
        assertEquals(R.drawable.heart_filled, row(1).icon(R.id.faveButton))
        row(1).tap(R.id.faveButton)
        assertFalse(faves()!!.contains(url("a")))
        assertEquals(R.drawable.heart_empty, row(1).icon(R.id.faveButton))
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.liveVideo).visibility)
        val list = latest.findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain)
        (list.adapter as ArchiveAdapter).bindViewHolder(list.getChildViewHolder(row(0)) as CustomViewHolderArchive, 1)
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.liveVideo).visibility)
        row(1).tap(R.id.liveVideo)
        assertEquals("https://video.example/a", opened(latest))
        // 400 px in 40 ms passes both swipe thresholds of 100, and a right swipe finishes the
        // screen.
        touch(row(1), dx = 400f)
        assertTrue(latest.isFinishing)
    }

    @Test
    fun downloadShowsProgressRefusesASecondThenDeletesOnTheNextTap() {
        val main = archiveTab(ep("a", "2024-01-01"), ep("b", "2024-02-01"))
        val latest = menu(main, 0)
        val a = rows(latest)[1]
        a.tap(R.id.downloadButton)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.downloadProgress).visibility)
        // Only one download runs at a time; a second tap is refused with a toast.
        rows(latest)[0].tap(R.id.downloadButton)
        assertEquals("Sorry, another episode is currently downloading. Try again when it has finished.", ShadowToast.getTextOfLatestToast())
        assertTrue(PhoneHost.runUntil { !sigIsDownloading })
        assertTrue(downloaded("a.wav").exists())
        assertFalse(downloaded("b.wav").exists())
        // The text reaches 100.00% and is then hidden, with the button switched to delete.
        assertEquals("100.00%", a.text(R.id.downloadProgress))
        assertEquals(View.GONE, a.findViewById<View>(R.id.downloadProgress).visibility)
        assertEquals(R.drawable.ic_delete_40dp, a.icon(R.id.downloadButton))
        assertTrue(stats().contains("\"type\" : \"download\""))
        // A tap on a downloaded row deletes the file and restores the download icon.
        a.tap(R.id.downloadButton)
        assertFalse(downloaded("a.wav").exists())
        assertEquals(R.drawable.ic_cloud_download_white_24dp, a.icon(R.id.downloadButton))
    }

    @Test
    fun subscribersGetTheSubscriptionAudioAndExclusiveEpisodesOthersAreSentToSubscribe() {
        // Paid, so the exclusive row shows play instead of a lock.
        val main = archiveTab(ep("a", "2024-01-01"), ep("b", "2024-02-01", ex = "TRUE"), paid = true)
        val latest = menu(main, 0)
        assertEquals(R.drawable.exo_icon_circular_play, rows(latest)[0].icon(R.id.playButton))
        rows(latest)[0].tap(R.id.playButton)
        // Subscribers get the -full audio, for the non-exclusive a too.
        assertTrue(plays(url("b-full")))
        assertTrue(stats().contains("\"type\" : \"play\", \"exclusive\" : \"true\""))
        rows(latest)[1].tap(R.id.playButton)
        assertTrue(plays(url("a-full")))
        // Dropping the subscription sends the exclusive download to ExclusiveContentActivity and
        // starts no download.
        PreferenceProvider(latest).putBool("paidSubscription", false)
        rows(latest)[0].tap(R.id.downloadButton)
        assertEquals(ExclusiveContentActivity::class.java.name, opened(latest))
        assertFalse(sigIsDownloading)
    }

    @Test
    fun aDownloadedCopyIsNamedAfterTheChosenAudioAndPlayedFirst() {
        // Paid, so the download is named a-full.wav after the audio it chose.
        val main = archiveTab(ep("a", "2024-01-01"), paid = true)
        val latest = menu(main, 0)
        rows(latest)[0].tap(R.id.downloadButton)
        assertTrue(PhoneHost.runUntil { downloaded("a-full.wav").exists() && !sigIsDownloading })
        // Rebinding makes the row read the file's existence again.
        latest.findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain).adapter!!.notifyDataSetChanged()
        PhoneHost.run(50)
        assertEquals(R.drawable.ic_delete_40dp, rows(latest)[0].icon(R.id.downloadButton))
        rows(latest)[0].tap(R.id.playButton)
        // A downloaded copy is played from its local path instead of the URL, and that path is
        // saved as the last played audio.
        assertTrue(plays(downloaded("a-full.wav").path))
        assertEquals(downloaded("a-full.wav").path, PreferenceProvider(latest).getString("last played audio"))
    }
}

// Stand-in for the phone's launcher: starts the backend stand-in with its sample data, then App and
// MainActivity under Robolectric, and once the fetches have returned prints what the screen shows.
// Run it with: bash build/start.sh
package standin.host

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.TelmeZo.app.MainActivity
import com.TelmeZo.app.R
import com.TelmeZo.app.archiveJSON
import com.TelmeZo.app.moreJSON
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Unlike a phone launcher, it also waits until both fetches, the news list and now-playing text
 * are filled, prints the shown rows to stderr and stops the backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class Start {
    @Test
    fun start() {
        PhoneHost.boot()
        val activity: MainActivity = PhoneHost.launch().get()
        val news = activity.findViewById<RecyclerView>(R.id.recyclerView_Newsfeed)
        val nowPlaying = activity.findViewById<TextView>(R.id.nowplayingAPI)
        PhoneHost.runUntil(20000) {
            archiveJSON.isNotEmpty() && moreJSON.isNotEmpty() && (news.adapter?.itemCount ?: 0) > 0 && nowPlaying.text.isNotEmpty()
        }
        PhoneHost.run(1000)
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        val screen = StringBuilder("\n===== Live screen =====\n")
        screen.append("Mini player: ${text(R.id.showName)} | ${text(R.id.hostName)}\n")
        screen.append("Now playing: ${text(R.id.nowplayingAPI)} | ${text(R.id.nowPlayingHost)}\n")
        screen.append("News:\n")
        for (i in 0 until news.childCount) {
            val row = news.getChildAt(i)
            val locked = row.findViewById<View>(R.id.padlock).visibility == View.VISIBLE
            screen.append("  - ${row.findViewById<TextView>(R.id.headline).text} (${row.findViewById<TextView>(R.id.newsDate).text})${if (locked) " [locked]" else ""}\n")
        }
        screen.append("Archive: ${archiveJSON.size} episodes fetched; links: ${moreJSON.joinToString { it.name }}\n")
        System.err.print(screen)
        PhoneHost.backend.stop()
    }
}

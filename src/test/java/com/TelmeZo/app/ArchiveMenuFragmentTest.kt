package com.TelmeZo.app

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingStandIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.host.PhoneHost

/** An episode of this test's own data; its audio, art and subscription audio are on the backend stand-in. */
internal fun ep(n: String, date: String, host: String = "Ann", show: String = "Dawn", ex: String = "FALSE", video: String? = null) =
    Episodes(show, host, "T-$n", "{base}audio/$n.wav", "{base}img/$n.png", "1:30", "D-$n", date, "on $date", ex, "{base}audio/$n-full.wav", video)

internal fun url(n: String) = PhoneHost.backend.url + "audio/$n.wav"

/** Boots with these episodes (and other collections), starts the app, lets it fetch them, subscribes if asked and opens the Archive tab. */
internal fun archiveTab(vararg eps: Episodes, paid: Boolean = false, data: Map<String, List<*>> = emptyMap()): MainActivity {
    PhoneHost.boot()
    BillingStandIn.reset()
    data.forEach { (name, items) -> PhoneHost.backend.put(name, items) }
    PhoneHost.backend.put("episodes", eps.toList())
    val main = PhoneHost.launch().get()
    // The Live tab asks for the schedule again once the accounts come; leaving it before the answer crashes it
    // (LiveFragment.loadDefaults' view!!).
    val asked = { r: List<String> -> r.contains("/accounts/") && r.lastIndexOf("/schedule") > r.indexOf("/accounts/") }
    PhoneHost.runUntil { archiveJSON.size == eps.size && hostJSON.isNotEmpty() && showsJSON.isNotEmpty() && asked(PhoneHost.backend.requests()) }
    PhoneHost.run(500)
    PreferenceProvider(main).putBool("paidSubscription", paid)
    main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.archive
    PhoneHost.run(100)
    return main
}

internal fun rows(a: Activity, id: Int = R.id.recyclerView_ArchiveMain): List<View> =
    a.findViewById<RecyclerView>(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun titles(a: Activity) = rows(a).map { it.text(R.id.episode) }
internal fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
internal fun View.tap(id: Int) = findViewById<View>(id).performClick()

/** The screen's empty message, or null while it is hidden. */
internal fun empty(a: Activity) = a.findViewById<TextView>(R.id.emptyBox).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

/** Builds and shows the activity the app last started from [from] (null when it started none). */
internal fun next(from: Activity): AppCompatActivity? {
    val intent = shadowOf(from).nextStartedActivity ?: return null
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    return Robolectric.buildActivity(type, intent).setup().get().also { PhoneHost.run(100) }
}

/** Taps the Archive menu's row and shows the screen it opens. */
internal fun menu(main: MainActivity, row: Int) = rows(main, R.id.archive_menu)[row].performClick().let { next(main)!! }

/** A finger on the view, moved by (dx, dy) in 40 ms and lifted: a tap when both are 0. */
internal fun touch(v: View, dx: Float = 0f, dy: Float = 0f) {
    val t = SystemClock.uptimeMillis()
    for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, 10f + dx * i / 2, 10f + dy * i / 2, 0))
}

/**
 * Refreshes the list as a pull does (the layout's refresh listener; the pull's own animation is not
 * drawn here), then lets the phone run until [done] holds; answers it.
 */
internal fun pull(a: Activity, layout: Int = R.id.refreshArchive, done: () -> Boolean): Boolean {
    val srl = a.findViewById<SwipeRefreshLayout>(layout)
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    return PhoneHost.runUntil(condition = done)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ArchiveMenuFragmentTest {
    @Test
    fun sevenRowsEachOpenTheirScreen() {
        val main = archiveTab(ep("a", "2024-01-01"))
        assertEquals(listOf("Latest Content", "Premium Content", "Hosts", "Shows", "Downloads", "Favourites", "Following"),
            rows(main, R.id.archive_menu).map { it.text(R.id.archive_option_title) })
        val screens = listOf(ArchiveActivity::class, PremiumContentActivity::class, HostsActivity::class, ShowsActivity::class,
            DownloadsActivity::class, FavouritesFragment::class, FollowingFragment::class)
        for ((row, screen) in screens.withIndex()) assertEquals(screen.java, menu(main, row).javaClass)
    }
}

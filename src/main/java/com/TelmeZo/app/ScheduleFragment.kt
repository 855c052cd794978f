/*
 * Shows a schedule list, starting with today's entries, and lets the user switch to another
 * weekday or pull to reload it from a server. Every view is built from the shared scheduleJSON
 * list: fetchDay and fetchJson keep entries whose appearInSchedule is the string "TRUE", order
 * them by day then hour, and keep one day. fetchSchedule writes scheduleJSON from the network
 * answer and then calls fetchJson to redraw today. onStart must run first, because it sets
 * weekdayInt, which fetchJson filters on, and it wires the layout manager and every listener.
 */
package com.TelmeZo.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.Calendar
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ScheduleFragment : Fragment() {

    /**
     * Calendar.DAY_OF_WEEK value, from 1 for Sunday to 7 for Saturday; stays 0 until onStart runs.
     */
    var weekdayInt: Int = 0
    lateinit var APICalls: APICalls
    /**
     * English day name set by getDayOfTheWeek; empty until onStart.
     */
    var dayOfTheWeek: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // All view lookups happen in onStart, after this view exists; attachToRoot is false
        // because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Read on every onStart, so coming back to the fragment resets the list to the current
        // day.
        weekdayInt = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

        APICalls = APICalls(activity!!.applicationContext)
        view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).layoutManager =
                LinearLayoutManager(activity as Context)

        // Must follow the weekdayInt assignment, because getDayOfTheWeek maps that value.
        getDayOfTheWeek()

        // First draw uses whatever scheduleJSON already holds, with no network call; if it is
        // empty, the list stays empty until a pull to refresh.
        fetchJson()

        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).setOnRefreshListener {
            fetchSchedule()
        }

        // The day buttons run on the main thread, so runOnUiThread runs their block at once. They
        // turn the spinner off even while a refresh is pending; when that response lands,
        // fetchJson switches back to today's list and the header to "Today's Schedule".
        view!!.findViewById<Button>(R.id.monday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.MONDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Mondays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }

        view!!.findViewById<Button>(R.id.tuesday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.TUESDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Tuesdays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }

        view!!.findViewById<Button>(R.id.wednesday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.WEDNESDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Wednesdays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }

        view!!.findViewById<Button>(R.id.thursday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.THURSDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Thursdays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }

        view!!.findViewById<Button>(R.id.friday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.FRIDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Fridays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }

        view!!.findViewById<Button>(R.id.saturday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.SATURDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Saturdays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }

        view!!.findViewById<Button>(R.id.sunday).setOnClickListener{
            val list: List<Schedule> =
                fetchDay(Calendar.SUNDAY)

            val textView = view?.findViewById<TextView>(R.id.dayofweek)
            textView?.text = "Sundays"

            activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                    false
                view!!.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                    ScheduleAdapter(list)
            }
        }
    }

    private fun getDayOfTheWeek() {
        // DAY_OF_WEEK is always 1 to 7, so one branch always matches and no else is needed.
        when (weekdayInt) {
            Calendar.SUNDAY -> dayOfTheWeek = "Sunday"
            Calendar.MONDAY -> dayOfTheWeek = "Monday"
            Calendar.TUESDAY -> dayOfTheWeek = "Tuesday"
            Calendar.WEDNESDAY -> dayOfTheWeek = "Wednesday"
            Calendar.THURSDAY -> dayOfTheWeek = "Thursday"
            Calendar.FRIDAY -> dayOfTheWeek = "Friday"
            Calendar.SATURDAY -> dayOfTheWeek = "Saturday"
        }
    }

    /**
     * Sorting comes before the day filter, so the result is ordered by hour. For example, entries
     * (Monday, 14), (Monday, 9) and (Tuesday, 8) give fetchDay(Calendar.MONDAY) = [hour 9, hour
     * 14].
     */
    fun fetchDay(day:Int): List<Schedule> {
        val presets: List<Schedule> = scheduleJSON.filter {
            // Exact string match, so "true" or "True" drops the entry.
            it.appearInSchedule == "TRUE"
        }.sortedWith(compareBy({ it.day }, { it.hour })).filter {
            it.day == day
        }

        return presets
    }

    /**
     * May be called from the OkHttp callback thread; the filtering runs on the caller's thread,
     * and only the view changes are posted to the UI thread.
     */
    fun fetchJson() {
        val presets: List<Schedule> = scheduleJSON.filter {
            it.appearInSchedule == "TRUE"
        }.sortedWith(compareBy({ it.day }, { it.hour })).filter{
            // weekdayInt is set only in onStart, so a refresh keeps showing the day that was
            // current when the fragment started.
            it.day == weekdayInt
        }

        activity?.runOnUiThread {
            // The view may have gone while a refresh was on its way.
            val root = view ?: return@runOnUiThread
            root.findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing =
                false
            root.findViewById<RecyclerView>(R.id.recyclerView_ScheduleMain).adapter =
                ScheduleAdapter(presets)
        }
    }

    fun fetchSchedule() {
        // The spinner stays on until fetchJson sets isRefreshing back to false after a response,
        // or onFailure does with a message.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshSchedule).isRefreshing = true
        val sigDef = SigDef()

        val apiKey = sigDef.aPIKey
        val userID = sigDef.userID

        // Plain concatenation, so the base string must supply any separator before "schedule".
        val urlString = sigDef.signalDbUrl + "schedule"

        val thisRequest = Request.Builder()
            .url(urlString)
            .header("X-Api-Key", apiKey)
            .addHeader("userID", userID).build()

        // A new client is built on every refresh.
        val client = OkHttpClient()

        client.newCall(thisRequest).enqueue(object : Callback {
            // Runs on an OkHttp background thread, which is why every view change below goes
            // through runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                println(response)
                // The body can be read only once, so it is kept in this local value.
                val body = response.body?.string()
                val gson = GsonBuilder().create()
                // A null body, malformed JSON or a JSON null all throw inside runCatching and give
                // null. A non-success status throws the parsed list away as well. In each of those
                // cases the return runs before the assignment, so the old scheduleJSON stays and
                // onFailure shows the toast. An empty JSON array is accepted and empties the list.
                scheduleJSON = runCatching { gson.fromJson(body, Array<Schedule>::class.java).toList().filter {
                    it.appearInSchedule == "TRUE"
                }.sortedWith(compareBy({ it.day }, { it.hour })) }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))

                // Replaces any day label that a button set earlier.
                activity?.runOnUiThread { view?.findViewById<TextView>(R.id.dayofweek)?.text = "Today's Schedule" }

                // Draws today's entries from the list that was just stored.
                fetchJson()
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
                // If the fragment is detached, activity is null and nothing is shown; view may
                // also be gone by the time the block runs, so it is null-checked.
                activity?.let { a -> a.runOnUiThread {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refreshSchedule)?.isRefreshing = false
                    Toast.makeText(a, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                } }
            }
        })
    }
}

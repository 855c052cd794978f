/*
 * Runs the live screen: a play button for the live stream, the show on now, and a news feed.
 * onCreateView wires the buttons and calls fetchAccounts, which saves the first account's defaults
 * to preferences and to defaultNowPlaying. It then chains into fetchNowPlaying, which downloads
 * the schedule and shows the entry whose day and hour equal timeOfDay, or else the defaults.
 * onStart recomputes timeOfDay and reuses the cached schedule and news when present. Network
 * callbacks run on OkHttp threads and post view changes to the UI thread, and schedule, news and
 * now-playing data live outside the fragment, so they outlive it.
 */
package com.TelmeZo.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.TelmeZo.app.player.RadioManager
import com.TelmeZo.app.player.RadioService
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder

import java.io.IOException
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// Current day of the week followed by the London hour, matched against "day + hour" of schedule entries
var timeOfDay = ""

class LiveFragment : Fragment() {

    lateinit var sig: SigDef

    lateinit var APICalls: APICalls



    lateinit var radioManager: RadioManager

    lateinit var  preferenceProvider: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {

        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_live, container, false)
        sig = SigDef()
        preferenceProvider = PreferenceProvider(view.context)
        APICalls = APICalls(view.context)
        radioManager = RadioManager.with(requireContext())


        // fetchAccounts chains into fetchNowPlaying when it succeeds, so the schedule is also
        // fetched through this call.
        fetchAccounts()


        // Starting playback also refreshes the schedule, but that request is asynchronous, so
        // notificationText below still matches against the schedule already cached.
        view.findViewById<ImageButton>(R.id.playButton).setOnClickListener {

            val intent = Intent(requireContext(), RadioService::class.java)
            intent.putExtra("audioUrl", liveStream)
            intent.action = RadioService.ACTION_PLAY
            requireActivity().startService(intent)

            fetchNowPlaying()
            nowPlayingURL = liveStream
            justOpened = false

            // These defaults are set first; notificationText then overwrites them with the current
            // slot when exactly one slot matches.
            plEpisodeTitle =  preferenceProvider.getStrDef("defaultHost", defaultNowPlaying.get(0).hostName)
            plShowName = preferenceProvider.getStrDef("defaultShow", defaultNowPlaying.get(0).showName)

            println(plEpisodeTitle)

            notificationText()

        }




        view.findViewById<ImageButton>(R.id.shoutboxbutton).setOnClickListener {
            val intent = Intent(view.context, ShoutboxActivity::class.java)
            view.context.startActivity(intent)
        }


        view.findViewById<ImageButton>(R.id.tipjarbutton).setOnClickListener {
            val intent = Intent(view.context, TipjarActivity::class.java)
            view.context.startActivity(intent)
        }



        // On a first creation this adds a second schedule request beside the one fetchAccounts
        // chains into.
        if (scheduleJSON.size == 0)
        {
            fetchNowPlaying()
        }

        view.findViewById<ImageButton>(R.id.nowPlayingInfo).setOnClickListener {
            val intent = Intent(view.context, NowPlayingInfoActivity::class.java)
            view.context.startActivity(intent)
        }


        println("Create")

        return view
    }




    override fun onStart() {
        super.onStart()

        // Must run before loadedSchedule, which matches against the timeOfDay set here.
        getDayOfTheWeek()

        println("Start")

        // Hidden on every start and shown only if a video link exists. fetchNowPlaying may show it
        // again for the current show.
        requireView().findViewById<ImageButton>(R.id.liveVideo).setVisibility(View.GONE)


        requireView().findViewById<RecyclerView>(R.id.recyclerView_Newsfeed).layoutManager = LinearLayoutManager(activity)


        //If the schedule doesnt match any timeslot, it will just have the show from Accounts displayed

        if (scheduleJSON.size != 0)
        {
            loadedSchedule()

        }

        // defaultNowPlaying must hold at least one entry; the button shows when its video link is
        // set.
        if (defaultNowPlaying.get(0).liveVideoLink != null) {
            requireView().findViewById<ImageButton>(R.id.liveVideo).setVisibility(View.VISIBLE)
        }

        // This opens the default show's link; fetchNowPlaying swaps in the matched show's link
        // when exactly one slot matches.
        requireView().findViewById<ImageButton>(R.id.liveVideo).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse( defaultNowPlaying.get(0).liveVideoLink))
            requireView().context.startActivity(intent)
        }



        // News is downloaded only while the cached list is empty; otherwise the cached list is
        // shown without a request.
        if(newsJSON.size == 0){
        fetchNewsfeed()}
        else
        {
            loadNewsFromState()
        }



        fadeIn(requireView().findViewById<ImageButton>(R.id.liveVideo))

        // Refreshing the accounts also reloads the schedule through the chained fetchNowPlaying.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshNewsfeed).setOnRefreshListener {
            // Only fetchNewsfeed clears the spinner; fetchAccounts never touches it.
            fetchAccounts()
            fetchNewsfeed()
        }


    }

    private fun fadeIn(animateme: View) {
        val animation = AnimationUtils.loadAnimation(requireView().context, R.anim.fadein)
        animateme.startAnimation(animation)
    }

    private fun fetchNewsfeed() {
        // The spinner is cleared in onResponse, or with a message when the request fails or its
        // answer is not a news list.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshNewsfeed).setRefreshing(true)
        val url = sig.signalDbUrl + "news/"

        val request = Request.Builder().url(url).header("X-Api-Key",sig.aPIKey).addHeader("userID", sig.userID).build()

        val client = OkHttpClient()

        client.newCall(request).enqueue((object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                val gson = GsonBuilder().create()

                // A parse exception, a null result or a non-success status is passed to onFailure,
                // which clears the spinner and shows a toast.
                val newsfeeds = runCatching { gson.fromJson(body, Array<Newsfeed>::class.java) }.getOrNull()?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))

                // The server's order is reversed: items a, b, c show as c, b, a.
                val newestFirst = newsfeeds.toList().reversed()

                // Stored before the UI update, so the list is cached even when the fragment has no
                // activity and the update is skipped.
                newsJSON = newestFirst

                activity?.runOnUiThread {
                    view!!.findViewById<SwipeRefreshLayout>(R.id.refreshNewsfeed).setRefreshing(false)
                    view!!.findViewById<RecyclerView>(R.id.recyclerView_Newsfeed).adapter = NewsfeedAdapter(newestFirst)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
                // Safe calls are used here because the fragment or its view may be gone by the
                // time the request fails.
                activity?.let { a -> a.runOnUiThread {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refreshNewsfeed)?.isRefreshing = false
                    Toast.makeText(a, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                } }
            }
        }))
    }


    /**
     * Shows the cached newsJSON; called from onStart on the main thread, so the block runs at
     * once.
     */
    private fun loadNewsFromState()
    {
        activity?.runOnUiThread {
            view!!.findViewById<SwipeRefreshLayout>(R.id.refreshNewsfeed).setRefreshing(false)
            view!!.findViewById<RecyclerView>(R.id.recyclerView_Newsfeed).adapter = NewsfeedAdapter(newsJSON)

        }
    }

    private fun getDayOfTheWeek()
    {
        // The day is 1 for Sunday through 7 for Saturday, in the device's time zone.
        val dayOfTheWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        var timeInstance = DateFormat.getTimeInstance()
        // The format's calendar holds the time it was created; setting London as its zone makes
        // HOUR_OF_DAY read the London hour.
        timeInstance.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        val calendar = timeInstance.calendar
        // Example: a Tuesday at 14:00 in London gives "314"; the day is always one digit, so day
        // and hour never run together ambiguously.
        timeOfDay = "$dayOfTheWeek${calendar.get(Calendar.HOUR_OF_DAY)}"
    }


    override fun onResume() {
        super.onResume()

        radioManager.bind()
    }






    override fun onDestroy() {
        super.onDestroy()
        println("destroyed")
    }


    private fun fetchNowPlaying()
    {

        val url = sig.signalDbUrl + "schedule"

        val request = Request.Builder().url(url).header("X-Api-Key",sig.aPIKey).addHeader("userID", sig.userID).build()

        val client = OkHttpClient()

        client.newCall(request).enqueue((object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()

                val gson = GsonBuilder().create()

                // On any failure this returns without touching the views or loadedNowPlaying, so
                // the show shown last stays.
                val schedules = runCatching { gson.fromJson(body, Array<Schedule>::class.java) }.getOrNull()?.takeIf { response.isSuccessful } ?: return
                 val list = schedules.toList()
                val filteredList = ArrayList<Schedule>()

                for (schedule in list) {
                    // A slot matches when its day and hour concatenate to timeOfDay, e.g. day 3
                    // and hour 14 match "314".
                    if ("${schedule.day}${schedule.hour}" == timeOfDay)
                        filteredList.add(schedule)
                }
                println(list)

                // The whole schedule is cached, not just the matches, so loadedSchedule and
                // notificationText can re-filter it later for a new hour.
                scheduleJSON = list

                activity?.runOnUiThread {

                    // Exactly one match is needed; no match or several matches fall back to the
                    // account defaults.
                    if (filteredList.size == 1) {

                         loadedNowPlaying = filteredList[0]

                        // The subtitle is appended with no separator: show "Drive" with subtitle "
                        // Extra" reads "Drive Extra", and a null subtitle adds nothing.
                        val suffix = loadedNowPlaying.subtitle ?: ""

                        //Changing the info fields
                        view!!.findViewById<TextView>(R.id.nowplayingAPI).text = "${loadedNowPlaying.showName}$suffix"


                        view!!.findViewById<TextView>(R.id.nowPlayingHost).text = loadedNowPlaying.hostName

                        // The button is only shown here, never hidden; hiding happens in onStart.
                        if (loadedNowPlaying.liveVideoLink != null) {
                            requireView().findViewById<ImageButton>(R.id.liveVideo).setVisibility(View.VISIBLE)
                        }

                        requireView().findViewById<ImageButton>(R.id.liveVideo).setOnClickListener {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse( loadedNowPlaying.liveVideoLink))
                            requireView().context.startActivity(intent)
                        }

                        Glide.with(view!!.context)
                                .load(loadedNowPlaying.showArtworkUrl)
                                .into(requireView().findViewById<ImageView>(R.id.liveImage))

                        }

                    else

                    {
                        loadDefaults()
                    }

                }
            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        }))
    }


    private fun fetchAccounts()
    {
        val url = sig.signalDbUrl + "accounts/"

        val request = Request.Builder().url(url).header("X-Api-Key",sig.aPIKey).addHeader("userID",sig.userID).build()

        val client = OkHttpClient()

        client.newCall(request).enqueue((object : Callback {
            override fun onResponse(call: Call, response: Response) {
                println(response)
                val body = response.body?.string()

                val gson = GsonBuilder().create()

                val accounts = runCatching { gson.fromJson(body, Array<Accounts>::class.java) }.getOrNull()?.takeIf { response.isSuccessful } ?: return
                val list = accounts.toList()
                accountsJSON = list

                // Only the first account is used, and each field read with !! must be present or
                // the callback throws.
                preferenceProvider.putString("defaultShowArtworkUrl", accountsJSON.get(0).defaultShowArtworkUrl!!)
                preferenceProvider.putString("defaultShow", accountsJSON.get(0).defaultShow!!)
                preferenceProvider.putString("defaultHost", accountsJSON.get(0).defaultHost!!)
                preferenceProvider.putString("defaultShowDescription", accountsJSON.get(0).defaultShowDescription!!)
                preferenceProvider.putString("tipjarText", accountsJSON.get(0).tipjarText!!)
                preferenceProvider.putString("shoutboxText",accountsJSON.get(0).shoutboxText!!)
                preferenceProvider.putString("exContentTitle",accountsJSON.get(0).exContentTitle!!)
                preferenceProvider.putString("subscriptionBlurb",accountsJSON.get(0).subscriptionBlurb!!)
                preferenceProvider.putString("subscriptionTitle",accountsJSON.get(0).subscriptionHeadline!!)




                // Posted before fetchNowPlaying's own UI block from the same thread, so
                // defaultNowPlaying is updated before loadDefaults can read it.
                activity?.runOnUiThread {
                    defaultNowPlaying.get(0).showArtworkUrl = accountsJSON.get(0).defaultShowArtworkUrl!!
                    defaultNowPlaying.get(0).showName = accountsJSON.get(0).defaultShow!!
                    defaultNowPlaying.get(0).hostName = accountsJSON.get(0).defaultHost!!
                    defaultNowPlaying.get(0).showDescription = accountsJSON.get(0).defaultShowDescription!!
                }


                // Chained only after a readable accounts answer, so a failed accounts request also
                // skips this schedule refresh.
                fetchNowPlaying()

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
            }
        }))
     }

    /**
     * Re-filters the cached schedule against the current timeOfDay and shows the match or the
     * defaults; unlike fetchNowPlaying, it leaves loadedNowPlaying and the video button alone.
     */
    private fun loadedSchedule()
    {


        var list = ArrayList<Schedule>()

        for (schedule in scheduleJSON) {
            val currentTimeslot = "${schedule.day}${schedule.hour}"

            if ( currentTimeslot == timeOfDay)
                list.add(schedule)
        }



        activity?.runOnUiThread {
            println(list)
            println(list.size)

            if (list.size == 1) {

                val suffix = list[0].subtitle ?: ""

                //Changing the info fields
                view!!.findViewById<TextView>(R.id.nowplayingAPI).text = "${list[0].showName}$suffix"
                view!!.findViewById<TextView>(R.id.nowPlayingHost).text = list[0].hostName

                Glide.with(view!!.context)
                    .load(list[0].showArtworkUrl)
                    .into(requireView().findViewById<ImageView>(R.id.liveImage))


            }
            else
            {
                loadDefaults()

            }
        }
    }





    /**
     * Sets plEpisodeTitle to a host name and plShowName to a show name for the player, taken from
     * the current slot or from the defaults.
     */
    private fun notificationText() {

        var list = ArrayList<Schedule>()

            for (schedule in scheduleJSON) {
                val currentTimeslot = "${schedule.day}${schedule.hour}"
                if (currentTimeslot == timeOfDay)
                    list.add(schedule)
            }


        // Called from the play button's click on the main thread, so this block runs at once.
        activity?.runOnUiThread {
                println(list)


                if (list.size == 1) {

                    // The match count comes from scheduleJSON, but the text comes from
                    // loadedNowPlaying, which fetchNowPlaying sets only when exactly one slot
                    // matched.
                    val suffix = loadedNowPlaying.subtitle ?: ""
                    plEpisodeTitle = loadedNowPlaying.hostName
                    plShowName = "${loadedNowPlaying.showName}$suffix" }

                else {
                    plEpisodeTitle =  preferenceProvider.getStrDef("defaultHost", defaultNowPlaying.get(0).hostName)
                    plShowName = preferenceProvider.getStrDef("defaultShow", defaultNowPlaying.get(0).showName)

                }


            }
        }
    /**
     * Shows the saved account defaults, each read with the matching defaultNowPlaying value as the
     * second argument; callers run it on the UI thread.
     */
    internal fun loadDefaults()
    {/////IF NO CURRENT TIMESLOT LOAD THIS////////
        view!!.findViewById<TextView>(R.id.nowplayingAPI).text = preferenceProvider.getStrDef("defaultShow", defaultNowPlaying.get(0).showName)

        view!!.findViewById<TextView>(R.id.nowPlayingHost).text = preferenceProvider.getStrDef("defaultHost", defaultNowPlaying.get(0).hostName)

        Glide.with(view!!.context)
                .load(preferenceProvider.getStrDef("defaultShowArtworkUrl", defaultNowPlaying.get(0).showArtworkUrl))

                .into(requireView().findViewById<ImageView>(R.id.liveImage))
    }

}

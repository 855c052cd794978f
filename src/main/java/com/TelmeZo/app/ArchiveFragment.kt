/*
 * Shows the episode archive in a swipe-to-refresh list. On start, the fragment fills the list from
 * the shared archiveJSON value and makes no network call. A swipe fetches the episode list with
 * OkHttp, parses it with Gson, stores it back in archiveJSON and rebuilds the adapter on the main
 * thread. The start path finds its views through requireView, so it must run while the view
 * exists. The network callbacks check activity and view for null instead.
 */
package com.TelmeZo.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ArchiveFragment : Fragment() {

    val dbURL = SigDef().signalDbUrl
    val apiKey = SigDef().aPIKey
    lateinit var APICalls:APICalls

    override fun onAttach(context: Context) {
        super.onAttach(context)


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_archive, container, false)
    }

    override fun onStart() {
        super.onStart()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // activity!! throws if the fragment is not attached; here the object is only read to print
        // its dbURL.
        APICalls = APICalls(activity!!.applicationContext)


        // Fills the list from data already held, with no request; fresh data comes in only on a
        // swipe.
        fetchArchiveJson()

        val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshArchive)
        refresh.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchJson()
            }


        })
    }

    /**
     * The spinner is switched on here and switched off after a response has been parsed, or with
     * a message when the request fails or its answer is not an episode list.
     */
    fun fetchJson() {


        val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshArchive)
        refresh.isRefreshing = true

        // No separator is added, so the path depends on how dbURL ends.
        val url = dbURL+"Episode/"+apiKey

        val request = Request.Builder().url(url).build()

        val client = OkHttpClient()

        // enqueue runs the request off the main thread and calls back on an OkHttp worker thread,
        // which is why all view work below is posted with runOnUiThread.
        client.newCall(request).enqueue(object:Callback{
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()


                val gson = GsonBuilder().create()


                // Any exception while parsing, including one from a missing body, turns into null.
                // A null result or an unsuccessful status goes to onFailure, which stops the
                // spinner and shows a toast. reversed flips the server's order, e.g. [A, B, C]
                // becomes [C, B, A].
                val episodes = runCatching { gson.fromJson(body,Array<Episodes>::class.java).toList().reversed() }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Unreadable answer, status ${response.code}"))



                 // Written on the worker thread and read back by the UI block when it runs.
                 archiveJSON =  episodes
                // If the fragment has been detached before the response arrives, activity is null,
                // and if its view has gone since, view is null: either way the UI update is skipped.
                activity?.runOnUiThread(object:Runnable{
                    override fun run() {
                        val root = view ?: return
                        val refresh = root.findViewById<SwipeRefreshLayout>(R.id.refreshArchive)
                        refresh.isRefreshing = false

                        val recycler = root.findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain)
                        recycler.adapter = ArchiveAdapter(archiveJSON)
                    }
                })



            }

            // Reached from OkHttp on network errors and directly from onResponse on bad answers,
            // in both cases off the main thread, so its view work is posted.
            override fun onFailure(call: Call, e: IOException) {
                println("Oh shit it failed")
                activity?.let { a -> a.runOnUiThread {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refreshArchive)?.isRefreshing = false
                    Toast.makeText(a, R.string.refresh_failed, Toast.LENGTH_LONG).show()
                } }
            }

        })
    }

    /**
     * Called from onStart on the main thread, so runOnUiThread runs the block at once: the spinner
     * is turned on and straight off again, and the adapter is built from archiveJSON as it stands.
     */
    fun fetchArchiveJson(){


        val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshArchive)
        refresh.isRefreshing = true

        activity?.runOnUiThread(object:Runnable{
            override fun run() {
                val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.refreshArchive)
                refresh.isRefreshing = false

                val archive = archiveJSON

                println(archive)

                println("the DB is: "+ APICalls.dbURL)

                val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerView_ArchiveMain)

               recycler.adapter = ArchiveAdapter(archiveJSON)
            }
        })

    }


}

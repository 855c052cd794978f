package com.TelmeZo.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MoreFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var rootView = inflater.inflate(R.layout.fragment_more, container, false)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onCreateView has returned the non-null root, so view!! has a view
        // here.
        val recyclerViewMore = view!!.findViewById<RecyclerView>(R.id.recyclerView_MoreMain)

        recyclerViewMore.layoutManager = LinearLayoutManager(this.activity)

        // The adapter is rebuilt on every onStart, so returning to the fragment reloads the list
        // from moreJSON.
        fetchMore()
    }

    fun fetchMore() {
        // If the fragment is detached and activity is null, nothing runs and the adapter is left
        // unchanged.
        activity?.runOnUiThread (Runnable{
            val recyclerViewMore = view!!.findViewById<RecyclerView>(R.id.recyclerView_MoreMain)
            recyclerViewMore.adapter = MoreAdapter(moreJSON)
        })
    }
}

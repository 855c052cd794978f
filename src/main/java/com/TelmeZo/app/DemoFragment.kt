package com.TelmeZo.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

// Demo fragment template.
class DemoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_demo, container, false)

        //Define fragment name
            val fragmentName  = arguments?.getString("fragmentName")
        // Find the TextView in the inflated layout
        val nameView: TextView = rootView.findViewById(R.id.fragment_name)
        // Set the text of the TextView
        nameView.text = fragmentName
        return rootView
    }

}

package com.TelmeZo.app

import android.content.Context
import android.content.SharedPreferences

class PreferenceProvider(context: Context) { // This class provides a way to use shared preferences across all of our classes

    /**
     * Every instance opens the same preference file, so all classes share one key namespace.
     */
    private val sharedPreferences =
        context.getSharedPreferences("last played position", Context.MODE_PRIVATE); // Use the context of our initialiser to set up shared prefrences according.

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * straight after sees the new value.
     */
    fun putInt(key: String, value: Int)
    {
        // Function for storing integers
        sharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    fun getInt(key: String): Int
    {
        // Function for retrieving integers
        return sharedPreferences.getInt(key,0)
    }

    fun putString(key: String, value: String)
    {
        // Function for storing strings
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun putBool(key: String, value: Boolean)
    {
        // Function for storing booleans
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * A missing key reads as false, so an unset "paidSubscription" counts as not subscribed.
     */
    fun getBool(key: String): Boolean
    {
        // Function for retrieving booleans
        return sharedPreferences.getBoolean(key,false)
    }

    /**
     * The default is non-null, so an absent key returns "" and the !! holds.
     */
    fun getString(key: String): String
    {
        // Get string stored in shared preferences or return the empty string if there isn't any value associated with the given key
        return sharedPreferences.getString(key, "")!!
    }

    fun getStrDef(key: String, def:String): String
    {
        // Get string stored in shared preferences or return the default string parameter if there isn't any value associated with the given key
        return sharedPreferences.getString(key, def)!!
    }

    fun putArray(key: String, value: MutableSet<String>)
    {
        // Save an array of string values to SharedPreferences
        sharedPreferences.edit().putStringSet(key, value).apply()
    }

    fun deleteArray(key: String)
    {
        // Delete an array of string values from SharedPreferences
        sharedPreferences.edit().remove(key).apply()
    }

    /**
     * Duplicates collapse, so the default set holds one element, the empty string (size 1).
     */
    fun getStringSet(key: String): MutableSet<String>
    {
        // Get set of strings stored in shared preferences or return dummy values if there is no value associated with the key
        return sharedPreferences.getStringSet(key, mutableSetOf("", ""))!!
    }
}

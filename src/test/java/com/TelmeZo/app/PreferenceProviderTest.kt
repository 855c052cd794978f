/*
 * Checks three things. PreferenceProvider gives defaults for unset keys, and a fresh instance over
 * the same application reads back earlier writes. A Gson registered with DropTypeAdapter turns
 * every Episodes into null on reading and into an empty object on writing, while other types still
 * parse. The imported random extension stays inside its range.
 */
package com.TelmeZo.app

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import talmelia.faker.random

@RunWith(RobolectricTestRunner::class)
class PreferenceProviderTest {
    @Test
    fun preferencesGiveTheirDefaultsThenWhatWasStored() {
        val prefs = PreferenceProvider(RuntimeEnvironment.getApplication())
        // Unset keys give 0, an empty string, the caller's fallback, and a set holding one empty
        // string rather than an empty set.
        assertEquals(listOf(0, "", "fallback", setOf("")), listOf(prefs.getInt("k"), prefs.getString("k"), prefs.getStrDef("k", "fallback"), prefs.getStringSet("k")))
        assertFalse(prefs.getBool("k"))
        prefs.putInt("k", 7); prefs.putString("s", "v"); prefs.putBool("b", true); prefs.putArray("a", mutableSetOf("x", "y"))
        // A new instance sees the writes, so the values are kept outside the object that wrote
        // them; after deleteArray the set key is back to its default.
        val again = PreferenceProvider(RuntimeEnvironment.getApplication())
        assertEquals(listOf(7, "v", "v", setOf("x", "y")), listOf(again.getInt("k"), again.getString("s"), again.getStrDef("s", "d"), again.getStringSet("a")))
        assertTrue(again.getBool("b"))
        again.deleteArray("a")
        assertEquals(setOf(""), PreferenceProvider(RuntimeEnvironment.getApplication()).getStringSet("a"))
    }

    @Test
    fun dropTypeAdapterDropsEpisodesWhileTheRestParses() {
        val gson = GsonBuilder().registerTypeAdapter(Episodes::class.java, DropTypeAdapter()).create()
        val dropped = gson.fromJson("[" + episodeJson("A", "S", "H") + "," + episodeJson("B", "S", "H") + "]", Array<Episodes?>::class.java)
        assertEquals(listOf(null, null), dropped.toList())
        // Each episode is written as an empty object, whatever its fields.
        assertEquals("[{},{}]", gson.toJson(listOf(ep("a", "2024-01-01"), ep("b", "2024-02-01"))))
        assertEquals("Kept", gson.fromJson("""{"name":"Kept","order":1}""", Shows::class.java).name)
    }

    @Test
    fun randomStaysWithinItsRange() {
        // Over 500 draws every value from 3 to 6 shows up and nothing else does, so both ends are
        // included; a one-value range can only give that value.
        val seen = (1..500).map { (3..6).random() }.toSet()
        assertEquals(setOf(3, 4, 5, 6), seen)
        assertEquals(9, (9..9).random())
    }
}

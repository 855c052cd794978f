/*
 * Opens the premium screen from the main menu and checks that it lists only exclusive episodes,
 * newest first, and that pull-to-refresh picks up a changed episode list.
 */
package com.TelmeZo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.PhoneHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class PremiumContentActivityTest {
    @Test
    fun listsOnlyExclusiveEpisodesAndRefreshesThem() {
        // Episode c is marked "true" in lower case and is left out, so only the exact "TRUE"
        // counts as exclusive.
        val main = archiveTab(ep("a", "2024-01-01", ex = "TRUE"), ep("b", "2024-02-01"), ep("c", "2024-03-01", ex = "true"))
        val premium = menu(main, 1)
        assertEquals("Premium Content", premium.findViewById<android.widget.TextView>(R.id.archiveTitle).text)
        assertEquals(listOf("T-a"), titles(premium))
        PhoneHost.backend.put("episodes", listOf(ep("a", "2024-01-01", ex = "TRUE"), ep("b", "2024-02-01"), ep("d", "2024-04-01", ex = "TRUE")))
        assertTrue(pull(premium) { titles(premium) == listOf("T-d", "T-a") })
    }
}

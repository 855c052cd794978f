// Stand-in for the OneSignal push SDK (3.x-style startInit ... init chain), written from this
// app's calls only. Push delivery needs services not available here, so it sends and receives
// nothing: init() just counts that the app initialised it.
package com.onesignal

import android.content.Context

object OneSignal {
    enum class OSInFocusDisplayOption { Notification }

    /** How many times init() ran. */
    @Volatile
    var initCount: Int = 0
        private set

    fun startInit(context: Context): Builder = Builder()

    class Builder internal constructor() {
        fun inFocusDisplaying(option: OSInFocusDisplayOption): Builder = this

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder = this

        fun init() {
            initCount++
        }
    }
}

// Stand-in for the OneSignal push SDK (3.x-style startInit ... init chain), written from this
// app's calls only. Push delivery needs services not available here, so it sends and receives
// nothing: init() just records that the app initialised it, for tests to read.
package com.onesignal

import android.content.Context

object OneSignal {
    enum class OSInFocusDisplayOption { Notification }

    /** How many times init() ran since reset(). */
    @Volatile
    @JvmStatic
    var initCount: Int = 0
        private set

    @JvmStatic
    val isInitialised: Boolean
        get() = initCount > 0

    /** The settings passed to the last init(). */
    @Volatile
    @JvmStatic
    var inFocusDisplayOption: OSInFocusDisplayOption? = null
        private set

    @Volatile
    @JvmStatic
    var unsubscribeWhenDisabled: Boolean = false
        private set

    @JvmStatic
    fun startInit(context: Context): Builder = Builder()

    @JvmStatic
    fun reset() {
        initCount = 0
        inFocusDisplayOption = null
        unsubscribeWhenDisabled = false
    }

    class Builder internal constructor() {
        private var option: OSInFocusDisplayOption? = null
        private var unsubscribe = false

        fun inFocusDisplaying(option: OSInFocusDisplayOption): Builder {
            this.option = option
            return this
        }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder {
            unsubscribe = set
            return this
        }

        fun init() {
            inFocusDisplayOption = option
            unsubscribeWhenDisabled = unsubscribe
            initCount++
        }
    }
}

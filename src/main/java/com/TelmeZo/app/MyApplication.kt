/*
 * Stores the application context in a companion field during onCreate; getAppContext returns it,
 * or null before onCreate runs.
 */
package com.TelmeZo.app

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        private var context: Context? = null
        fun getAppContext(): Context? {
            return context
        }
    }
}

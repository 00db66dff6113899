/*
 * Stores the running Application at onCreate so sharedManager() can build a SharedPrefsManager
 * without a Context; calling it earlier throws, since instance is still uninitialized.
 */
package com.qualetra.app

import android.app.Application
import com.qualetra.app.utils.SharedPrefsManager

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MainApplication

        fun sharedManager(): SharedPrefsManager = SharedPrefsManager.sharedManager(instance)
    }
}

package com.qualetra.app.utils

import android.content.Context

/**
 * The app's settings, kept in one SharedPreferences file.
 */
class SharedPrefsManager private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Whether screens use the to-be layouts; false until the app turns it on. */
    fun isToBeLayoutEnabled(): Boolean = prefs.getBoolean(KEY_TO_BE_LAYOUT, false)

    /** The installed app's versionName. */
    fun getAppVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    companion object {
        const val PREFS_NAME = "qualetra_prefs"
        const val KEY_TO_BE_LAYOUT = "to_be_layout_enabled"

        // SharedPreferences are already one instance per file, so the manager holds no state of its own.
        fun sharedManager(context: Context): SharedPrefsManager = SharedPrefsManager(context.applicationContext)
    }
}

/*
 * Thin wrappers over android.util.Log; the tagless d() logs under the fixed tag Qualetra, and the
 * others use the caller's tag.
 */
package com.qualetra.app.utils

import android.util.Log

object Logger {
    private const val DEFAULT_TAG = "Qualetra"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(msg: String) {
        Log.d(DEFAULT_TAG, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

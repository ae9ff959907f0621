package com.wellefen.pocapan.debug

import android.util.Log

/**
 * Debug log written to logcat under the app's tag.
 */
object Logger {
    private const val TAG = "POCAPAN"

    fun debug(message: String) {
        Log.d(TAG, message)
    }
}

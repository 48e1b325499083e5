// Stand-in for firebase-crashlytics' FirebaseCrashlytics (reports go to Google's servers under the project's keys):
// each recorded exception is written to the app's log (tag FirebaseCrashlytics) with the custom keys and the log
// lines recorded since the last report, and goes nowhere else.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val keys = linkedMapOf<String, String>()
    private val logs = mutableListOf<String>()

    @Synchronized
    fun setCustomKey(key: String, value: String) {
        keys[key] = value
    }

    @Synchronized
    fun log(message: String) {
        logs += message
    }

    @Synchronized
    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Non-fatal $throwable keys=$keys log=$logs", throwable)
        logs.clear()
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = shared
    }
}

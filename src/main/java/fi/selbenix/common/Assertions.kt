package fi.selbenix.common

import android.os.Looper

/**
 * Checks that report a failure to the configured callback instead of crashing; without a callback
 * the failure is only logged.
 */
object Assertions {
    interface AssertionCallback {
        fun onAssertionFailure(e: AssertionError)
    }

    @JvmStatic
    var callback: AssertionCallback? = null

    @JvmStatic
    fun assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fail("Not on the main thread: ${Thread.currentThread().name}")
        }
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) {
            fail("Assertion failed")
        }
    }

    private fun fail(message: String) {
        val error = AssertionError(message)
        Log.error(message, error)
        callback?.onAssertionFailure(error)
    }
}

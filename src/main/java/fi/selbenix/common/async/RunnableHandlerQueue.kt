package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes RunnableQueues that run on one looper: the looper of the creating thread, or the main
 * looper when that thread has none.
 */
class RunnableHandlerQueue @JvmOverloads constructor(looper: Looper = Looper.myLooper() ?: Looper.getMainLooper()) {
    private val handler = Handler(looper)

    fun newQueue(): RunnableQueue = Queue(handler)

    private class Queue(private val handler: Handler) : RunnableQueue {
        // Each queue posts with its own token, so cancelAll drops only its own runnables.
        private val token = Any()

        override fun post(runnable: Runnable) {
            handler.postAtTime(runnable, token, SystemClock.uptimeMillis())
        }

        override fun postDelayed(delayMillis: Long, runnable: Runnable) {
            handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis)
        }

        override fun cancelAll() {
            handler.removeCallbacksAndMessages(token)
        }
    }
}

package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.interfaces.RunnableQueue

/**
 * Makes RunnableQueues that run on one looper: the looper of the creating thread, or the main
 * looper when that thread has none.
 */
class RunnableHandlerQueue @JvmOverloads constructor(looper: Looper = Looper.myLooper() ?: Looper.getMainLooper()) {
    /**
     * All queues from one factory share this handler. Their runnables run in posting order on one
     * looper.
     */
    private val handler = Handler(looper)

    fun newQueue(): RunnableQueue = Queue(handler)

    private class Queue(private val handler: Handler) : RunnableQueue {
        override fun post(runnable: Runnable) {
            handler.post(runnable)
        }

        // The parameter order is the reverse of Handler.postDelayed: delay first, then the
        // runnable.
        override fun postDelayed(delayMillis: Long, runnable: Runnable) {
            handler.postDelayed(runnable, delayMillis)
        }
    }
}

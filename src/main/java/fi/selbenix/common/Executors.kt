package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Shared background executors: one for file system work, one for CPU work. */
object ExecutorPool {
    val fsExecutor: ExecutorService = Executors.newFixedThreadPool(2, threadFactory("richie-fs"))

    val cpuExecutor: ExecutorService = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceAtLeast(2),
        threadFactory("richie-cpu"),
    )

    private fun threadFactory(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}

/** Runs each command on the main thread. */
object UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

object CoroutineContexts {
    val fs = ExecutorPool.fsExecutor.asCoroutineDispatcher()
}

/** Application-wide scopes that are never cancelled; a failing child does not end the scope. */
object Scopes {
    val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

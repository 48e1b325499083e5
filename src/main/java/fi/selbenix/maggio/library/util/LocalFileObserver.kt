/*
 * Waits for a file to exist by checking once during construction and rescheduling later checks on
 * the scheduled executor, then runs the completion on the separate callback executor.
 */
package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

public class LocalFileObserver(
    private val filePath: String,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val completion: () -> Unit
) {
    /**
     * The first check runs synchronously on the constructing thread, so completion can be queued
     * before the constructor returns.
     */
    init {
        checkFile()
    }

    // Polls every 100 ms until the file exists, then calls completion on the callback executor.
    private fun checkFile() {
        if (File(filePath).exists()) {
            callbackExecutor.execute {
                completion()
            }
        } else {
            executor.schedule({
                checkFile()
            }, 100, TimeUnit.MILLISECONDS)
        }
    }
}

/*
 * Schedules URLDownloads onto Cronet. queueDownload adds to the pending deque, at the front when
 * prioritized. startNext moves pending downloads to running while fewer than the limit run, and
 * starts each with a fresh retry handler. Each started download gets an onFinished hook that
 * removes it from running, starts the next one and, after shutDown, stops the single network
 * thread once nothing runs. pending, running, the limit and isShutDown are guarded by the queue's
 * monitor, while cancels and request starts happen outside it.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Runs queued downloads through Cronet, at most maxConcurrentDownloads at a time, in queue order
 * (prioritized ones first). Downloads come from urlDownloadFactory, plain ones when none is given.
 */
class URLDownloadQueue @JvmOverloads constructor(
    name: String,
    context: Context,
    urlDownloadFactory: UrlDownloadFactory? = null,
    cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue {

    override val urlDownloadFactory: UrlDownloadFactory = urlDownloadFactory ?: PlainDownloadFactory

    /**
     * This single thread runs every Cronet callback of the queue's requests, so one queue's
     * callbacks never run in parallel.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }
    private val requestFactory = CronetRequestFactory(CronetFactory.engine(context, cacheConfig), networkExecutor)
    private var isShutDown = false

    private val pending = ArrayDeque<URLDownload>()
    private val running = mutableListOf<URLDownload>()
    private var maxConcurrentDownloads = 4

    override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    override fun queueDownload(download: URLDownload, prioritize: Boolean) {
        synchronized(this) {
            if (isShutDown) {
                download.cancel()
                return
            }
            if (prioritize) pending.addFirst(download) else pending.addLast(download)
        }
        startNext()
    }

    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        // Matches by URL string and skips the download itself. Pending matches are removed;
        // running ones are only cancelled and leave running through their onFinished.
        val previous = synchronized(this) {
            (pending + running).filter { it !== download && it.url.toString() == download.url.toString() }
                .also { pending.removeAll(it) }
        }
        previous.forEach { it.cancel() }
        queueDownload(download, true)
    }

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        synchronized(this) {
            // Zero or a negative value gives 1. The startNext call right after starts waiting
            // downloads when the limit was raised.
            this.maxConcurrentDownloads = maxConcurrentDownloads.coerceAtLeast(1)
        }
        startNext()
    }

    override fun cancelAllDownloads() {
        val all = synchronized(this) {
            (pending + running).also { pending.clear() }
        }
        all.forEach { it.cancel() }
    }

    /** Cancels every download and stops the queue's thread once the running ones have ended. */
    fun shutDown() {
        synchronized(this) { isShutDown = true }
        cancelAllDownloads()
        stopIfIdle()
    }

    private fun stopIfIdle() {
        synchronized(this) {
            // Called both from shutDown and after each finished download, so the thread stops with
            // whichever comes last.
            if (isShutDown && running.isEmpty()) networkExecutor.shutdown()
        }
    }

    private fun startNext() {
        while (true) {
            val download = synchronized(this) {
                // These returns leave startNext itself, since synchronized is inline. Only the
                // cancelled case returns null, which the elvis turns into another pass of the
                // loop.
                if (running.size >= maxConcurrentDownloads) return
                val next = pending.removeFirstOrNull() ?: return
                if (next.isCancelled) return@synchronized null
                running.add(next)
                next.onFinished = { finished ->
                    synchronized(this) { running.remove(finished) }
                    startNext()
                    stopIfIdle()
                }
                next
            } ?: continue
            // The request is started outside the lock.
            requestFactory.request(download, CronetRetryHandler(download, requestFactory)).start()
        }
    }

    private object PlainDownloadFactory : UrlDownloadFactory {
        override fun downloadToFile(url: URL, file: File): URLDownload = URLDownload(url, file)
        override fun downloadToMemory(url: URL): URLDownload = URLDownload(url)
    }
}

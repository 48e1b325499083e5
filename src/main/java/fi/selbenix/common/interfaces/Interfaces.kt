package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

interface Cancelable {
    fun cancel()
}

/** Runs runnables one after another on one thread. */
interface RunnableQueue {
    fun post(runnable: Runnable)
    fun postDelayed(delayMillis: Long, runnable: Runnable)
}

interface ReadWriteKeyValueStore {
    fun getString(key: String): String?
    fun setString(key: String, value: String?, expireSeconds: Int)
}

/** Makes downloads; they start once handed to an IUrlDownloadQueue. */
interface UrlDownloadFactory {
    /** A download into file; null when the file can't be written, so callers fall back to memory. */
    fun downloadToFile(url: URL, file: File): URLDownload?
    fun downloadToMemory(url: URL): URLDownload
}

interface IUrlDownloadQueue {
    /**
     * HttpEventLogger, EtagDownload and ImpressionBeaconPoster build requests with this factory
     * and queue them back on the same queue.
     */
    val urlDownloadFactory: UrlDownloadFactory
    fun queueDownload(download: URLDownload)
    fun queueDownload(download: URLDownload, prioritize: Boolean)
    /** Cancels queued or running downloads of the same URL and runs this one first. */
    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)
    fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int)
    fun cancelAllDownloads()
}

/** The SDK's HTTP client: downloads made here carry the SDK identification headers. */
interface AppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory

/** Values (user, session, screen ...) describing the current analytics context. */
interface AnalyticsContextProvider {
    /**
     * Values may be null. UrlAnalyticsDecorator skips null entries.
     */
    val analyticsContext: Map<String, Any?>
}

interface AnalyticsContextUpdater {
    fun updateAnalyticsContext(values: Map<String, Any?>)
}

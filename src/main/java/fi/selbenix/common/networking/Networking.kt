/*
 * Networking helpers: a connectivity check, a conditional download that keeps an ETag in
 * preferences, and a beacon sender that doesn't wait for an answer. EtagDownload reads the stored
 * ETag before queueing the request and reports the outcome once through its completion. On a 304
 * it keeps the ETag, on a new body it replaces or removes it, and on failure it leaves it alone.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.HttpURLConnection
import java.net.URL

class NetworkStateProvider(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    val isInternetConnectionAvailable: Boolean
        get() = connectivityManager?.let { AndroidVersionUtils.isInternetConnectionAvailable(it) } ?: true
}

/**
 * Downloads url into memory with the ETag stored under etagKey, so an unchanged resource answers
 * 304 and is not downloaded again.
 */
class EtagDownload(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val etagKey: String,
) {
    enum class Result { UPDATED, NOT_MODIFIED, FAILED }

    fun start(completion: (result: Result, data: ByteArray?) -> Unit) {
        val download = downloadFactory.downloadToMemory(url)
        // With no stored ETag, the request is unconditional.
        preferences.getString(etagKey, null)?.let { download.setRequestHeader("If-None-Match", it) }
        download.listener = object : URLDownload.Listener {
            override fun onStart(download: URLDownload) {}
            override fun onProgress(download: URLDownload, receivedBytes: Long, expectedBytes: Long) {}

            override fun onSuccess(download: URLDownload) {
                // A 304 arrives through onSuccess, so it is checked here. No body is expected, and
                // the stored ETag stays.
                if (download.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    completion(Result.NOT_MODIFIED, null)
                    return
                }
                // Header names are compared ignoring case, and the first value is used.
                val etag = download.responseHeaders.entries
                    .firstOrNull { it.key.equals("ETag", ignoreCase = true) }?.value?.firstOrNull()
                preferences.editAndApply {
                    // A response without an ETag removes the stored one, so a stale tag is not
                    // sent for the new content.
                    if (etag != null) putString(etagKey, etag) else remove(etagKey)
                }
                completion(Result.UPDATED, download.data)
            }

            override fun onFailure(download: URLDownload, statusCode: Int, exception: Exception?) {
                Log.warn { "ETag download of $url failed: $statusCode $exception" }
                // A failure leaves the stored ETag as it was.
                completion(Result.FAILED, null)
            }
        }
        downloadQueue.queueDownload(download)
    }
}

/** Sends impression beacons: a GET to the beacon URL whose answer is not read. */
class ImpressionBeaconPoster(private val send: (URL) -> Unit) {
    fun post(url: URL) {
        send(url)
    }

    companion object {
        /**
         * The beacon is a memory download queued with no listener, so its answer and any failure
         * are ignored.
         */
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster =
            ImpressionBeaconPoster { url ->
                queue.queueDownload(queue.urlDownloadFactory.downloadToMemory(url))
            }
    }
}

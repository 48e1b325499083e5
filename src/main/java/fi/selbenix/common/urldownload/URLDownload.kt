package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * One HTTP request, into memory or into destinationFile. It runs once queued on a URLDownloadQueue;
 * the listener hears its progress and its end (a 2xx or 304 response is a success).
 */
open class URLDownload @JvmOverloads constructor(
    val url: URL,
    val destinationFile: File? = null,
) : Cancelable {

    interface Listener {
        fun onStart(download: URLDownload)
        fun onProgress(download: URLDownload, receivedBytes: Long, expectedBytes: Long)
        fun onSuccess(download: URLDownload)
        /** statusCode is 0 when the request failed before any response. */
        fun onFailure(download: URLDownload, statusCode: Int, exception: Exception?)
    }

    var listener: Listener? = null
    var requestMethod: String = "GET"

    private val headers = LinkedHashMap<String, String>()
    val requestHeaders: Map<String, String>
        get() = synchronized(headers) { LinkedHashMap(headers) }

    var uploadBytes: ByteArray? = null
        private set

    /** Milliseconds until the first response. */
    var connectTimeout: Long = 15_000L
    /** Milliseconds without data while reading. */
    var readTimeout: Long = 30_000L
    /** Milliseconds without any progress of the call. */
    var callTimeout: Long = 60_000L
    /**
     * Set when a timeout cancelled the request. onCanceled then fails the download with
     * SocketTimeoutException.
     */
    var didTimeout: Boolean = false

    /** Negative: the retry handler's default. */
    var maxRetryCount: Int = -1

    var statusCode: Int = 0
        internal set
    var responseHeaders: Map<String, List<String>> = emptyMap()
        internal set
    /** The body of a memory download, or of a failed response. */
    var data: ByteArray? = null
        internal set

    /**
     * Set by cancel() from any thread and read on the network and retry threads.
     */
    @Volatile
    var isCancelled: Boolean = false
        private set

    @Volatile
    internal var currentRequest: UrlRequest? = null
    /**
     * Set by the queue to free the download's slot when it ends.
     */
    internal var onFinished: ((URLDownload) -> Unit)? = null
    private var finished = false

    /** A file download is written here first and moved to destinationFile when complete. */
    internal val partialFile: File?
        get() = destinationFile?.let { File(it.path + ".part") }

    fun setRequestHeader(field: String, value: String) {
        synchronized(headers) { headers[field] = value }
    }

    fun setBytesToUpload(bytes: ByteArray) {
        uploadBytes = bytes
    }

    /** True when a partial file is left from an earlier try, which may already hold the whole body. */
    fun checkForFullFileInNextRetry(): Boolean = (partialFile?.length() ?: 0L) > 0L

    override fun cancel() {
        // The flag is set before cancelling, so the callbacks of the cancelled request see it.
        isCancelled = true
        currentRequest?.cancel()
    }

    internal fun notifyStart() {
        listener?.onStart(this)
    }

    internal fun notifyProgress(receivedBytes: Long, expectedBytes: Long) {
        listener?.onProgress(this, receivedBytes, expectedBytes)
    }

    internal fun succeed() {
        // Only the first of succeed, fail and finishCancelled takes effect. Later calls return at
        // once.
        if (!markFinished()) return
        // A download cancelled late still runs onFinished, but its listener hears nothing.
        if (!isCancelled) listener?.onSuccess(this)
        onFinished?.invoke(this)
    }

    internal fun fail(exception: Exception?) {
        if (!markFinished()) return
        // Transport failures with no error status are not logged. HttpStatusException still is,
        // since statusCode is then at least 500.
        if (exception !is CronetException || statusCode >= 400) {
            Log.debug { "Download of $url failed: $statusCode $exception" }
        }
        if (!isCancelled) listener?.onFailure(this, statusCode, exception)
        onFinished?.invoke(this)
    }

    /** Ends a cancelled download without telling the listener. */
    internal fun finishCancelled() {
        if (!markFinished()) return
        onFinished?.invoke(this)
    }

    /**
     * Synchronized because the download can finish from the network thread or from a retry thread.
     */
    @Synchronized
    private fun markFinished(): Boolean {
        if (finished) return false
        finished = true
        // Cleared, so a later cancel() does not touch the finished request.
        currentRequest = null
        return true
    }

    companion object {
        @JvmStatic
        fun getUrlFromString(urlString: String): URL? = try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            Log.warn(e)
            null
        }
    }
}

fun URLDownload.setContentType(contentType: String) {
    setRequestHeader("Content-Type", contentType)
}

/** A download that ended with an HTTP error status (statusCode > 0) or without a response (0). */
class UrlDownloadException(
    val statusCode: Int,
    val headers: Map<String, List<String>> = emptyMap(),
    val body: ByteArray? = null,
    cause: Throwable? = null,
) : IOException("Download failed with status $statusCode", cause)

/** The server refused the Range of a resumed download (HTTP 416). */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)

/** A server error (5xx), retried like a network failure. */
class HttpStatusException(val statusCode: Int) : CronetException("HTTP status $statusCode", null)

/*
 * Request and response types for URL downloads, and the listener that ends a Single when a
 * URLDownload finishes. The shared ObjectRef holds a Cancelable; the listener clears it on success
 * or failure before emitting, and emits only while the Single is not disposed.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.UrlDownloadException
import fi.selbenix.rxjava.SingleEmitter
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * What UrlSingleFactory downloads: into destinationFile when one is given, else into memory.
 */
data class UrlDownloadRequest(
    val url: URL,
    val headers: Map<String, String>? = null,
    val method: String = "GET",
    val contentType: String? = null,
    val bytesToUpload: ByteArray? = null,
    val destinationFile: java.io.File? = null,
    val timeoutInMilliseconds: Long? = null,
    val prioritized: Boolean = false,
)

/**
 * Status and headers are common to both; the subclass says whether the body is in a file or in
 * memory.
 */
sealed class UrlDownloadResponse {
    abstract val statusCode: Int
    abstract val headers: Map<String, List<String>>

    class File(
        override val statusCode: Int,
        override val headers: Map<String, List<String>>,
        val file: java.io.File,
    ) : UrlDownloadResponse()

    class Memory(
        override val statusCode: Int,
        override val headers: Map<String, List<String>>,
        val bytes: ByteArray,
    ) : UrlDownloadResponse()
}

/**
 * Hands a finished download to the Single: a File response when it was written to a file, else a
 * Memory response; a failure fails the Single with UrlDownloadException.
 */
internal class DownloadListener(
    private val download: Ref.ObjectRef<Cancelable?>,
    private val emitter: SingleEmitter<UrlDownloadResponse>,
    private val request: UrlDownloadRequest,
) : URLDownload.Listener {
    override fun onStart(download: URLDownload) {}

    override fun onProgress(download: URLDownload, receivedBytes: Long, expectedBytes: Long) {}

    override fun onSuccess(download: URLDownload) {
        this.download.element = null
        val file = download.destinationFile
        // A File response needs both a requested destination and a file from the download;
        // otherwise the body, or an empty array when there is none, goes in memory.
        val response = if (request.destinationFile != null && file != null) {
            UrlDownloadResponse.File(download.statusCode, download.responseHeaders, file)
        } else {
            UrlDownloadResponse.Memory(download.statusCode, download.responseHeaders, download.data ?: ByteArray(0))
        }
        emitter.onSuccessIfNotDisposed(response)
    }

    override fun onFailure(download: URLDownload, statusCode: Int, exception: Exception?) {
        this.download.element = null
        emitter.onErrorIfNotDisposed(
            exception as? UrlDownloadException
                ?: UrlDownloadException(statusCode, download.responseHeaders, download.data, exception)
        )
    }
}

/*
 * Builds one Cronet UrlRequest for each attempt of a URLDownload and turns its callbacks into the
 * download's start, progress, success, failure or cancellation. request copies the method, headers
 * and upload body, and adds a Range header when a partial file exists. It also stores the request
 * on the download so that cancel can reach it. The per-request Callback chooses memory or the
 * partial file as output when the response starts, streams reads into it, then moves the file into
 * place or keeps the bytes. Network errors, 416 and 5xx answers go to the retry handler, whose
 * retries, like cookie redirects, run on a shared daemon pool.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Makes the Cronet requests of URLDownloads: writes the body to memory or to the download's partial
 * file (resuming it with a Range request), hands failures to the retry handler and arms the
 * timeouts of each request.
 */
class CronetRequestFactory(
    private val engine: CronetEngine,
    private val executor: Executor,
) {
    /**
     * checkForFullFile asks only for the last byte of the partial file, to learn whether it is
     * already complete; urlString replaces the download's URL (a redirect target).
     */
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler,
        checkForFullFile: Boolean = false,
        urlString: String? = null,
    ): UrlRequest {
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        val callback = Callback(download, retryHandler, timeoutHandler, checkForFullFile)
        val builder = engine.newUrlRequestBuilder(urlString ?: download.url.toString(), callback, executor)
            .setHttpMethod(download.requestMethod)
        download.requestHeaders.forEach { (field, value) -> builder.addHeader(field, value) }

        // An absent or empty partial file sends no Range header, so the download starts from byte
        // 0.
        val partialLength = download.partialFile?.length() ?: 0L
        // With a 1000-byte partial file, a full-file check asks for bytes=999-, which is only the
        // last byte, while a normal resume asks for bytes=1000-.
        if (checkForFullFile && partialLength > 0) {
            builder.addHeader("Range", "bytes=${partialLength - 1}-")
        } else if (partialLength > 0) {
            builder.addHeader("Range", "bytes=$partialLength-")
        }

        download.uploadBytes?.let { bytes ->
            if (download.requestHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                builder.addHeader("Content-Type", "application/octet-stream")
            }
            builder.setUploadDataProvider(UploadDataProviders.create(bytes), executor)
        }

        val request = builder.build()
        // Stored before the caller starts the request, so URLDownload.cancel can cancel this
        // attempt; markFinished clears it when the download ends.
        download.currentRequest = request
        timeoutHandler.enableTimeouts(request)
        return request
    }

    private inner class Callback(
        private val download: URLDownload,
        private val retryHandler: CronetRetryHandler,
        private val timeoutHandler: CronetRequestTimeoutHandler,
        private val checkForFullFile: Boolean,
    ) : UrlRequest.Callback() {
        /**
         * Where the body goes: null until onResponseStarted opens it, and null again after
         * closeOutput.
         */
        private var output: OutputStream? = null
        /**
         * Set only when the body is kept in memory, so onSucceeded can hand its bytes to the
         * download.
         */
        private var memory: ByteArrayOutputStream? = null
        private var received = 0L
        /**
         * Stays -1 when the response has no parsable Content-Length; it is passed to progress as
         * is.
         */
        private var expected = -1L
        /**
         * True for 4xx answers and for every full-file check: the body then goes to memory and no
         * progress is reported.
         */
        private var isError = false
        /**
         * Set just before a deliberate cancel, so that onCanceled handles the cancel as this
         * failure rather than as a user cancel.
         */
        private var pendingFailure: CronetException? = null
        /**
         * Tells onCanceled that a cookie redirect request has replaced this one, so this request
         * must not end the download.
         */
        private var redirecting = false

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            if (download.isCancelled) {
                request.cancel()
                return
            }
            // Cronet keeps no cookies, so a redirect that sets one is made again with it.
            val cookieRequest = retryHandler.cookieRedirectRequest(info, newLocationUrl)
            if (cookieRequest != null) {
                // The flag is set before cancel because onCanceled reads it to leave the download
                // running for the new request.
                redirecting = true
                request.cancel()
                retryExecutor.execute { cookieRequest() }
            } else {
                request.followRedirect()
            }
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            timeoutHandler.didReceiveResponse()
            val status = info.httpStatusCode
            download.statusCode = status
            download.responseHeaders = info.allHeaders
            // The header name is matched in any letter case, and only its first value is used.
            expected = info.allHeaders.entries
                .firstOrNull { it.key.equals("Content-Length", ignoreCase = true) }
                ?.value?.firstOrNull()?.toLongOrNull() ?: -1L

            // The server refused the Range; the request is cancelled and onCanceled passes this
            // failure on to the retry handler.
            if (status == 416) {
                pendingFailure = UnsatisfiableRangeException()
                request.cancel()
                return
            }
            // Server errors are cancelled, not read, and go through handleFailure like a network
            // failure.
            if (status >= 500) {
                pendingFailure = HttpStatusException(status)
                request.cancel()
                return
            }
            isError = status >= 400 || checkForFullFile
            try {
                val partial = download.partialFile
                // Only a non-error, non-304 answer is written to the partial file. Error bodies,
                // 304 answers and the full-file check's single byte go to memory.
                output = if (partial != null && !isError && status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    partial.parentFile?.mkdirs()
                    // A 206 continues the partial file, any other answer replaces it.
                    FileOutputStream(partial, status == HttpURLConnection.HTTP_PARTIAL)
                } else {
                    ByteArrayOutputStream().also { memory = it }
                }
            } catch (e: IOException) {
                Log.warn(e)
                pendingFailure = HttpStatusException(0)
                request.cancel()
                return
            }
            // Progress counts the whole file. Resuming a 600-byte partial file with Content-Length
            // 400 gives received 600 and expected 1000.
            if (status == HttpURLConnection.HTTP_PARTIAL && !isError) {
                received = download.partialFile?.length() ?: 0L
                if (expected >= 0) expected += received
            }
            download.notifyStart()
            // One direct 32 KiB buffer serves every read; onReadCompleted clears it and passes it
            // back.
            request.read(ByteBuffer.allocateDirect(32 * 1024))
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            timeoutHandler.didRead()
            // flip limits the buffer to the bytes that Cronet just wrote into it.
            byteBuffer.flip()
            val bytes = ByteArray(byteBuffer.remaining())
            byteBuffer.get(bytes)
            try {
                output?.write(bytes)
            } catch (e: IOException) {
                Log.warn(e)
                // The cancel leaves the outcome to onCanceled, which has no pendingFailure to
                // report here.
                request.cancel()
                return
            }
            received += bytes.size
            // Error bodies are collected without progress calls, so listeners see progress only
            // for real content.
            if (!isError) download.notifyProgress(received, expected)
            byteBuffer.clear()
            request.read(byteBuffer)
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            timeoutHandler.didComplete()
            // The output is closed before any rename, so the moved file holds every byte written.
            closeOutput()
            val partial = download.partialFile
            val destination = download.destinationFile
            when {
                checkForFullFile -> {
                    // The check succeeds only on a 206 answer whose received count
                    // retryHandler.isFullFileOnDisk accepts; the partial file then becomes the
                    // destination without downloading again.
                    if (download.statusCode == HttpURLConnection.HTTP_PARTIAL && retryHandler.isFullFileOnDisk(received) &&
                        partial != null && destination != null && moveIntoPlace(partial, destination)
                    ) {
                        download.succeed()
                    } else {
                        // Not whole after all: start over without the partial file.
                        partial?.delete()
                        // The partial file is deleted first, so the retry that the handler may
                        // start downloads the whole body.
                        handleFailure(UnsatisfiableRangeException())
                    }
                }
                isError -> {
                    // For a 4xx answer the error body is kept as data and also carried by the
                    // exception.
                    download.data = memory?.toByteArray()
                    download.fail(UrlDownloadException(download.statusCode, download.responseHeaders, download.data))
                }
                // A 304 answer, or a download without a destination file, falls through to the
                // memory branch.
                partial != null && destination != null && download.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    if (moveIntoPlace(partial, destination)) {
                        download.succeed()
                    } else {
                        download.fail(IOException("Could not move download to $destination"))
                    }
                }
                else -> {
                    download.data = memory?.toByteArray()
                    download.succeed()
                }
            }
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            timeoutHandler.didComplete()
            closeOutput()
            handleFailure(error)
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            timeoutHandler.didComplete()
            closeOutput()
            val failure = pendingFailure
            // Checked in this order: a cookie redirect ends nothing; a user cancel ends quietly; a
            // failure set before cancelling goes to retry handling; a timeout fails with
            // SocketTimeoutException; anything else ends as cancelled.
            when {
                redirecting -> Unit
                download.isCancelled -> download.finishCancelled()
                failure != null -> handleFailure(failure)
                download.didTimeout -> download.fail(SocketTimeoutException("Request to ${download.url} timed out"))
                else -> download.finishCancelled()
            }
        }

        private fun handleFailure(error: CronetException) {
            // A cancelled download is ended quietly rather than retried or reported.
            if (download.isCancelled) {
                download.finishCancelled()
                return
            }
            val retry = retryHandler.retryRequest(error)
            if (retry != null) {
                // A retry may sleep before it starts, so it runs off the network thread.
                retryExecutor.execute {
                    // Checked again, because the download may have been cancelled while the retry
                    // waited for a pool thread.
                    if (download.isCancelled) download.finishCancelled() else retry()
                }
            } else {
                download.fail(error)
            }
        }

        private fun closeOutput() {
            try {
                // A close error is only logged; output is set to null regardless, so a second call
                // does nothing.
                output?.close()
            } catch (e: IOException) {
                Log.warn(e)
            }
            output = null
        }
    }

    /**
     * Deletes any older destination first. Returns false when the rename fails, which leaves the
     * partial file in place.
     */
    private fun moveIntoPlace(partial: java.io.File, destination: java.io.File): Boolean {
        destination.parentFile?.mkdirs()
        if (destination.exists()) destination.delete()
        return partial.renameTo(destination)
    }

    companion object {
        /**
         * One cached pool is shared by every factory. Its daemon threads do not keep the process
         * alive, and sleeping retries never block the network thread.
         */
        private val retryExecutor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "richie-download-retry").apply { isDaemon = true }
        }
    }
}

/*
 * Decides whether a failed Cronet request for a URLDownload is retried and builds the action that
 * starts the new request through requestFactory. retryRequest returns null when no retry should
 * happen; otherwise it returns a lambda for the caller to run. The attempt counter lives in this
 * instance, which is passed to every new request, so the count carries across retries.
 * cookieRedirectRequest builds a follow-up request that sends the cookies the server set.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

class CronetRetryHandler(
    private val download: URLDownload,
    private val requestFactory: CronetRequestFactory,
) {
    /**
     * A negative configured count falls back to 3, and zero means no retries.
     */
    private val maxRetryCount = if (download.maxRetryCount >= 0) download.maxRetryCount else 3
    private var retryCount = 0

    fun isFullFileOnDisk(receivedBytes: Long): Boolean {
        return download.checkForFullFileInNextRetry() && receivedBytes == 1L
    }

    fun retryRequest(e: CronetException): (() -> Unit)? {
        if (retryCount < maxRetryCount) {
            // The count goes up before any lambda is built, so the first retry sees retryCount 1.
            retryCount++

            if (e is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
                Log.debug { "Checking if file already exists on disk in full" }
                return {
                    // The third argument is true only on this path, after a range rejection.
                    requestFactory.request(download, this, true).start()
                }
            }

            if (e is NetworkException) {
                Log.debug { "Retrying immediately" }
                if (e.immediatelyRetryable()) {
                    return {
                        requestFactory.request(download, this).start()
                    }
                } else {
                    // Hostname not resolved or internet disconnected: no retry
                    if (e.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED || e.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED) {
                        // These two error codes end retrying even while attempts remain.
                        return null
                    }
                }
            }

            return {
                // The delay grows by two seconds per attempt: retryCount 1 gives 1 s, 2 gives 3 s
                // and 3 gives 5 s. It is computed when the lambda runs, not when it is built.
                val sleepTime = 1L * retryCount * 2L - 1
                Log.debug { "Retrying after $sleepTime seconds." }
                try {
                    // Blocks whichever thread runs the lambda.
                    Thread.sleep(sleepTime * 1000)
                } catch (exception: Throwable) {
                    Log.warn(exception)
                }

                requestFactory.request(download, this).start()
            }
        }

        return null
    }

    fun cookieRedirectRequest(info: UrlResponseInfo?, currentURLString: String?): (() -> Unit)? {
        if (currentURLString == null) {
            return null
        }

        // If the response info or a Set-Cookie header is missing, no follow-up request is made.
        val cookies = info?.allHeaders?.get("Set-Cookie") ?: return null

        // All Set-Cookie values are joined with ";" into one Cookie header on the download, so the
        // next request sends it.
        val cookieHeader = cookies.joinToString(";")
        download.setRequestHeader("Cookie", cookieHeader)

        return {
            requestFactory.request(download, this, false, currentURLString).start()
        }
    }
}

/*
 * Arms main-looper timers for a Cronet UrlRequest and cancels the request when any of them fires.
 * enableTimeouts starts the connect and call timers. Each response or read callback clears all
 * timers and restarts the read and call timers, and didComplete clears them. A timeout sets
 * urlDownload.didTimeout, drops the handlers and cancels the request, so later callbacks schedule
 * nothing.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

class CronetRequestTimeoutHandler(private val urlDownload: URLDownload) {
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null
    private var request: UrlRequest? = null

    init {
        // Cleared at construction, so a true value afterwards can only come from timeout() below.
        urlDownload.didTimeout = false
    }

    /**
     * Must run before the did* callbacks, since every handler is null until then and those
     * callbacks do nothing. Only the connect and call timers are armed here; the read timer starts
     * with the first data callback.
     */
    fun enableTimeouts(request: UrlRequest) {
        this.request = request
        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())

        connectTimeoutHandler?.postDelayed(connectTimeout) {
            timeout()
        }

        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    fun didComplete() {
        clearTimeouts()
    }

    /**
     * These values are read from urlDownload each time a timer is posted, so a changed value
     * applies to the next timer.
     */
    private val connectTimeout: Long
        get() = urlDownload.connectTimeout

    private val readTimeout: Long
        get() = urlDownload.readTimeout

    private val callTimeout: Long
        get() = urlDownload.callTimeout

    /**
     * Clearing first cancels the connect timer for good, because only enableTimeouts posts it. The
     * call timer is then restarted from now.
     */
    private fun didReceiveData() {
        clearTimeouts()

        readTimeoutHandler?.postDelayed(readTimeout) {
            timeout()
        }

        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun clearTimeouts() {
        // A null token removes every pending callback and message on the handler.
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()

        // With the handlers null, later did* and clearTimeouts calls are no-ops, so no timer is
        // posted after cancellation.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null

        urlDownload.didTimeout = true

        request?.cancel()
        request = null
    }
}

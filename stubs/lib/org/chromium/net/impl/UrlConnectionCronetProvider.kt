// Stand-in for a Cronet engine implementation (cronet-embedded / cronet-fallback / Play services Cronet, none of
// which the registry serves): a CronetProvider that the served cronet-api's CronetEngine.Builder finds through
// the app's string resource CronetProviderClassName. Its engine runs each UrlRequest over java.net's
// HttpURLConnection on its own threads and calls the UrlRequest.Callback on the caller's executor as Cronet
// does (redirects wait for followRedirect, the body arrives through read). Options a network stack of its own
// would use (QUIC, HTTP/2, HTTP cache, pins, net log) are accepted and not used.
package org.chromium.net.impl

import android.content.Context
import org.chromium.net.BidirectionalStream
import org.chromium.net.CallbackException
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.NetworkException
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.AbstractMap
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

class UrlConnectionCronetProvider(context: Context) : org.chromium.net.CronetProvider(context) {
    override fun createBuilder() = CronetEngine.Builder(EngineBuilder())
    override fun getName() = "UrlConnection"
    override fun getVersion() = "113.5672.61"
    override fun isEnabled() = true
}

class EngineBuilder : ICronetEngineBuilder() {
    private var userAgent = "Cronet/113 (UrlConnection)"
    override fun addPublicKeyPins(host: String, pins: Set<ByteArray>, includeSubdomains: Boolean, expiration: Date) = this
    override fun addQuicHint(host: String, port: Int, alternatePort: Int) = this
    override fun enableHttp2(value: Boolean) = this
    override fun enableHttpCache(cacheMode: Int, maxSize: Long) = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this
    override fun enableQuic(value: Boolean) = this
    override fun enableSdch(value: Boolean) = this
    override fun setExperimentalOptions(options: String?) = this
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader?) = this
    override fun setStoragePath(value: String) = this
    override fun setUserAgent(userAgent: String) = apply { this.userAgent = userAgent }
    override fun getDefaultUserAgent() = "Cronet/113 (UrlConnection)"
    override fun build(): ExperimentalCronetEngine = UrlConnectionCronetEngine(userAgent)
}

class UrlConnectionCronetEngine(private val userAgent: String) : ExperimentalCronetEngine() {
    internal val network: ExecutorService = Executors.newCachedThreadPool { Thread(it, "UrlConnectionCronet").apply { isDaemon = true } }

    override fun getVersionString() = "Cronet/113.5672.61 (UrlConnection)"
    override fun shutdown() = network.shutdown()
    override fun startNetLogToFile(fileName: String, logAll: Boolean) = Unit
    override fun stopNetLog() = Unit
    override fun getGlobalMetricsDeltas() = ByteArray(0)
    override fun openConnection(url: URL): URLConnection =
        url.openConnection().apply { setRequestProperty("User-Agent", userAgent) }
    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = URLStreamHandlerFactory { null }
    override fun newBidirectionalStreamBuilder(url: String, callback: BidirectionalStream.Callback, executor: Executor): ExperimentalBidirectionalStream.Builder =
        throw UnsupportedOperationException("Bidirectional streams need Cronet's own network stack")

    override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor): ExperimentalUrlRequest.Builder =
        object : ExperimentalUrlRequest.Builder() {
            private var method: String? = null
            private val headers = mutableListOf<Pair<String, String>>("User-Agent" to userAgent)
            private var upload: Pair<UploadDataProvider, Executor>? = null
            override fun setHttpMethod(method: String) = apply { this.method = method }
            override fun addHeader(header: String, value: String) = apply {
                if (header.equals("User-Agent", true)) headers.removeAll { it.first == "User-Agent" }
                headers.add(header to value)
            }
            override fun disableCache() = this
            override fun setPriority(priority: Int) = this
            override fun setUploadDataProvider(provider: UploadDataProvider, executor: Executor) = apply { upload = provider to executor }
            override fun allowDirectExecutor() = this
            override fun build(): ExperimentalUrlRequest =
                UrlConnectionRequest(this@UrlConnectionCronetEngine, url, method ?: if (upload != null) "POST" else "GET", headers, upload, callback, executor)
        }
}

private class ResponseInfo(
    private val urlChain: List<String>, private val status: Int, private val statusText: String,
    private val headers: List<Map.Entry<String, String>>, @Volatile var received: Long,
) : UrlResponseInfo() {
    override fun getUrl() = urlChain.last()
    override fun getUrlChain() = urlChain
    override fun getHttpStatusCode() = status
    override fun getHttpStatusText() = statusText
    override fun getAllHeadersAsList() = headers
    override fun getAllHeaders(): Map<String, List<String>> =
        TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER).also { map ->
            headers.forEach { map.getOrPut(it.key) { mutableListOf() }.add(it.value) }
        }
    override fun wasCached() = false
    override fun getNegotiatedProtocol() = "http/1.1"
    override fun getProxyServer(): String? = null
    override fun getReceivedByteCount() = received
}

private class NetworkError(message: String, cause: Throwable?, private val code: Int) : NetworkException(message, cause) {
    override fun getErrorCode() = code
    override fun getCronetInternalErrorCode() = 0
    override fun immediatelyRetryable() = code == ERROR_NETWORK_CHANGED || code == ERROR_CONNECTION_RESET
}

private class CallbackError(message: String, cause: Throwable) : CallbackException(message, cause)

private class UrlConnectionRequest(
    private val engine: UrlConnectionCronetEngine,
    url: String,
    private val method: String,
    private val headers: List<Pair<String, String>>,
    private val upload: Pair<UploadDataProvider, Executor>?,
    private val callback: UrlRequest.Callback,
    private val executor: Executor,
) : ExperimentalUrlRequest() {
    private val urlChain = mutableListOf(url)
    private var connection: HttpURLConnection? = null
    private var body: InputStream? = null
    private var info: ResponseInfo? = null
    private var pendingRedirect: String? = null
    @Volatile private var status = Status.IDLE
    @Volatile private var done = false

    override fun start() {
        check(status == Status.IDLE && urlChain.size == 1 && !done) { "Request is already started." }
        status = Status.CONNECTING
        engine.network.execute { connect() }
    }

    override fun followRedirect() {
        val location = checkNotNull(pendingRedirect) { "No redirect to follow." }
        pendingRedirect = null
        urlChain.add(location)
        engine.network.execute { connect() }
    }

    override fun read(buffer: ByteBuffer) {
        require(buffer.hasRemaining()) { "ByteBuffer is already full." }
        val stream = checkNotNull(body) { "Unexpected read attempt." }
        status = Status.READING_RESPONSE
        engine.network.execute {
            if (done) return@execute
            try {
                val bytes = ByteArray(buffer.remaining())
                val count = stream.read(bytes)
                val responseInfo = info!!
                if (count < 0) {
                    finish { callback.onSucceeded(this, responseInfo) }
                } else {
                    buffer.put(bytes, 0, count)
                    responseInfo.received += count
                    status = Status.IDLE
                    deliver { callback.onReadCompleted(this, responseInfo, buffer) }
                }
            } catch (e: IOException) {
                fail(e)
            }
        }
    }

    override fun cancel() {
        if (done) return
        done = true
        connection?.disconnect()
        executor.execute { callback.onCanceled(this, info) }
    }

    override fun isDone() = done

    override fun getStatus(listener: StatusListener) {
        val current = if (done) Status.INVALID else status
        executor.execute { listener.onStatus(current) }
    }

    private fun connect() {
        if (done) return
        try {
            val target = URL(urlChain.last())
            val c = (target.openConnection() as HttpURLConnection).also { connection = it }
            c.instanceFollowRedirects = false
            c.requestMethod = method
            headers.forEach { (field, value) -> c.addRequestProperty(field, value) }
            if (upload != null) {
                val bytes = readUpload(upload.first, upload.second)
                if (done) return
                c.doOutput = true
                c.setFixedLengthStreamingMode(bytes.size)
                status = Status.SENDING_REQUEST
                c.outputStream.use { it.write(bytes) }
            }
            status = Status.WAITING_FOR_RESPONSE
            val code = c.responseCode
            val list = c.headerFields.filterKeys { it != null }
                .flatMap { (k, values) -> values.map { AbstractMap.SimpleImmutableEntry(k, it) } }
            val responseInfo = ResponseInfo(urlChain.toList(), code, c.responseMessage ?: "", list, 0)
            info = responseInfo
            val location = c.getHeaderField("Location")
            if (code in 300..399 && location != null) {
                val next = URL(target, location).toString()
                pendingRedirect = next
                c.disconnect()
                status = Status.IDLE
                deliver { callback.onRedirectReceived(this, responseInfo, next) }
            } else {
                body = (if (code >= 400) c.errorStream else c.inputStream) ?: InputStream.nullInputStream()
                status = Status.IDLE
                deliver { callback.onResponseStarted(this, responseInfo) }
            }
        } catch (e: IOException) {
            fail(e)
        }
    }

    /** Reads the whole upload through the provider, each chunk on the provider's executor. */
    private fun readUpload(provider: UploadDataProvider, uploadExecutor: Executor): ByteArray {
        val out = ByteArrayOutputStream()
        val results = LinkedBlockingQueue<Any>()
        val sink = object : UploadDataSink() {
            override fun onReadSucceeded(finalChunk: Boolean) { results.put(finalChunk) }
            override fun onReadError(exception: Exception) { results.put(exception) }
            override fun onRewindSucceeded() { results.put(false) }
            override fun onRewindError(exception: Exception) { results.put(exception) }
        }
        val length = provider.length
        val buffer = ByteBuffer.allocateDirect(16 * 1024)
        while (true) {
            buffer.clear()
            uploadExecutor.execute { try { provider.read(sink, buffer) } catch (e: Exception) { sink.onReadError(e) } }
            val result = results.take()
            if (result is Exception) throw IOException("Upload failed", result)
            buffer.flip()
            val chunk = ByteArray(buffer.remaining()).also { buffer.get(it) }
            out.write(chunk)
            if (result == true || (length >= 0 && out.size() >= length)) break
        }
        uploadExecutor.execute { try { provider.close() } catch (_: IOException) { } }
        return out.toByteArray()
    }

    private fun deliver(block: () -> Unit) {
        executor.execute {
            if (done) return@execute
            try {
                block()
            } catch (e: Exception) {
                failWith(CallbackError("Exception received from UrlRequest.Callback", e))
            }
        }
    }

    private fun finish(block: () -> Unit) {
        if (done) return
        done = true
        connection?.disconnect()
        executor.execute(block)
    }

    private fun fail(e: IOException) {
        val code = when (e) {
            is UnknownHostException -> NetworkException.ERROR_HOSTNAME_NOT_RESOLVED
            is SocketTimeoutException -> NetworkException.ERROR_TIMED_OUT
            is ConnectException -> NetworkException.ERROR_CONNECTION_REFUSED
            is java.net.SocketException -> NetworkException.ERROR_CONNECTION_RESET
            else -> NetworkException.ERROR_OTHER
        }
        failWith(NetworkError("Exception in CronetUrlRequest: net::${e.javaClass.simpleName} ${e.message}", e, code))
    }

    private fun failWith(error: CronetException) {
        finish { callback.onFailed(this, info, error) }
    }
}

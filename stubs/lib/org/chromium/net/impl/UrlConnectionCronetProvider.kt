// Stand-in for a Cronet engine (no implementation is served): the provider that cronet-api's CronetEngine.Builder
// finds through the string resource CronetProviderClassName. Requests run over HttpURLConnection on own threads;
// UrlRequest.Callback runs on the caller's executor as in Cronet. QUIC/HTTP2/cache/pin options are ignored.
package org.chromium.net.impl

import android.content.Context
import org.chromium.net.*
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.*
import java.nio.ByteBuffer
import java.util.AbstractMap
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

class UrlConnectionCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder() = CronetEngine.Builder(EngineBuilder())
    override fun getName() = "UrlConnection"
    override fun getVersion() = "113.5672.61"
    override fun isEnabled() = true
}

class EngineBuilder : ICronetEngineBuilder() {
    private var agent = defaultUserAgent
    override fun addPublicKeyPins(host: String, pins: Set<ByteArray>, sub: Boolean, exp: Date) = this
    override fun addQuicHint(host: String, port: Int, alt: Int) = this
    override fun enableHttp2(v: Boolean) = this
    override fun enableHttpCache(mode: Int, max: Long) = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(v: Boolean) = this
    override fun enableQuic(v: Boolean) = this
    override fun enableSdch(v: Boolean) = this
    override fun setExperimentalOptions(v: String?) = this
    override fun setLibraryLoader(v: CronetEngine.Builder.LibraryLoader?) = this
    /**
     * The path is not checked; Cronet throws IllegalArgumentException unless it names an existing
     * directory.
     */
    override fun setStoragePath(v: String) = this
    override fun setUserAgent(v: String) = apply { agent = v }
    override fun getDefaultUserAgent() = "Cronet/113 (UrlConnection)"
    override fun build(): ExperimentalCronetEngine = Engine(agent)
}

private class Engine(val agent: String) : ExperimentalCronetEngine() {
    val network = Executors.newCachedThreadPool { Thread(it, "cronet").apply { isDaemon = true } }
    override fun getVersionString() = "Cronet/113.5672.61 (UrlConnection)"
    override fun shutdown() = network.shutdown()
    override fun startNetLogToFile(f: String, all: Boolean) = Unit
    override fun stopNetLog() = Unit
    override fun getGlobalMetricsDeltas() = ByteArray(0)
    override fun openConnection(url: URL): URLConnection = url.openConnection().apply { setRequestProperty("User-Agent", agent) }
    /**
     * No handler is ever made; Cronet's factory gives handlers for http and https.
     */
    override fun createURLStreamHandlerFactory() = URLStreamHandlerFactory { null }
    /**
     * Cronet supports bidirectional streams, but here the builder always throws.
     */
    override fun newBidirectionalStreamBuilder(u: String, c: BidirectionalStream.Callback, e: Executor): ExperimentalBidirectionalStream.Builder =
        throw UnsupportedOperationException()

    override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor) = object : ExperimentalUrlRequest.Builder() {
        var method: String? = null
        val headers = mutableListOf("User-Agent" to agent)
        var upload: Pair<UploadDataProvider, Executor>? = null
        override fun setHttpMethod(m: String) = apply { method = m }
        override fun addHeader(h: String, v: String) = apply { headers.removeAll { h.equals("User-Agent", true) && it.first == "User-Agent" }; headers.add(h to v) }
        override fun disableCache() = this
        override fun setPriority(p: Int) = this
        override fun setUploadDataProvider(p: UploadDataProvider, e: Executor) = apply { upload = p to e }
        override fun allowDirectExecutor() = this
        override fun build(): ExperimentalUrlRequest =
            Request(this@Engine, url, method ?: if (upload != null) "POST" else "GET", headers, upload, callback, executor)
    }
}

private class Info(val chain: List<String>, val code: Int, val text: String, val headers: List<Map.Entry<String, String>>) : UrlResponseInfo() {
    var received = 0L
    override fun getUrl() = chain.last()
    override fun getUrlChain() = chain
    override fun getHttpStatusCode() = code
    override fun getHttpStatusText() = text
    override fun getAllHeadersAsList() = headers
    override fun getAllHeaders() = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER).also { m ->
        headers.forEach { m.getOrPut(it.key) { mutableListOf() }.add(it.value) }
    }
    override fun wasCached() = false
    /**
     * Always http/1.1, never cached and no proxy, whatever the connection used; Cronet reports
     * what it negotiated, such as h2 or quic.
     */
    override fun getNegotiatedProtocol() = "http/1.1"
    override fun getProxyServer(): String? = null
    override fun getReceivedByteCount() = received
}

private class NetError(e: IOException, val code: Int) : NetworkException("net::${e.javaClass.simpleName} ${e.message}", e) {
    override fun getErrorCode() = code
    override fun getCronetInternalErrorCode() = 0
    override fun immediatelyRetryable() = code == ERROR_CONNECTION_RESET
}

private class CallbackError(e: Exception) : CallbackException("Exception received from UrlRequest.Callback", e)

private class Request(
    val engine: Engine, url: String, val method: String, val headers: List<Pair<String, String>>,
    val upload: Pair<UploadDataProvider, Executor>?, val callback: UrlRequest.Callback, val executor: Executor,
) : ExperimentalUrlRequest() {
    val chain = mutableListOf(url)
    var connection: HttpURLConnection? = null
    var body: InputStream? = null
    var info: Info? = null
    var redirect: String? = null
    @Volatile var done = false

    /**
     * Calling start a second time runs the request again, where Cronet throws
     * IllegalStateException.
     */
    override fun start() = engine.network.execute { connect() }

    override fun followRedirect() {
        chain.add(checkNotNull(redirect) { "No redirect to follow" })
        redirect = null
        engine.network.execute { connect() }
    }

    override fun read(buffer: ByteBuffer) {
        val stream = checkNotNull(body) { "Unexpected read attempt" }
        engine.network.execute {
            try {
                val bytes = ByteArray(buffer.remaining())
                val n = stream.read(bytes)
                val i = info!!
                if (n < 0) finish { callback.onSucceeded(this, i) } else {
                    buffer.put(bytes, 0, n)
                    // Counts only body bytes read since the last redirect; Cronet's count also
                    // includes headers and the bytes of every redirect.
                    i.received += n
                    deliver { callback.onReadCompleted(this, i, buffer) }
                }
            } catch (e: IOException) { fail(e) }
        }
    }

    override fun cancel() {
        if (done) return
        done = true
        connection?.disconnect()
        executor.execute { callback.onCanceled(this, info) }
    }

    override fun isDone() = done

    /**
     * Only IDLE or INVALID is reported, where Cronet gives the current load state, such as
     * CONNECTING.
     */
    override fun getStatus(l: StatusListener) = executor.execute { l.onStatus(if (done) Status.INVALID else Status.IDLE) }

    private fun connect() {
        if (done) return
        try {
            val target = URL(chain.last())
            val c = (target.openConnection() as HttpURLConnection).also { connection = it }
            c.instanceFollowRedirects = false
            c.requestMethod = method
            headers.forEach { (k, v) -> c.addRequestProperty(k, v) }
            upload?.let { (p, e) ->
                val bytes = readUpload(p, e)
                c.doOutput = true
                c.setFixedLengthStreamingMode(bytes.size)
                c.outputStream.use { it.write(bytes) }
            }
            val code = c.responseCode
            val list = c.headerFields.filterKeys { it != null }.flatMap { (k, vs) -> vs.map { AbstractMap.SimpleImmutableEntry(k, it) } }
            val i = Info(chain.toList(), code, c.responseMessage ?: "", list).also { info = it }
            val location = c.getHeaderField("Location")
            if (code in 300..399 && location != null) {
                val next = URL(target, location).toString().also { redirect = it }
                c.disconnect()
                deliver { callback.onRedirectReceived(this, i, next) }
            } else {
                body = (if (code >= 400) c.errorStream else c.inputStream) ?: InputStream.nullInputStream()
                deliver { callback.onResponseStarted(this, i) }
            }
        } catch (e: IOException) { fail(e) }
    }

    // Reads the whole body through the provider, each chunk on the provider's executor.
    private fun readUpload(p: UploadDataProvider, e: Executor): ByteArray {
        // The whole upload is held in memory and sent with a fixed length; Cronet streams it
        // instead.
        val out = ByteArrayOutputStream()
        val results = LinkedBlockingQueue<Any>()
        val sink = object : UploadDataSink() {
            override fun onReadSucceeded(last: Boolean) = results.put(last)
            override fun onReadError(x: Exception) = results.put(x)
            override fun onRewindSucceeded() = results.put(false)
            override fun onRewindError(x: Exception) = results.put(x)
        }
        val buffer = ByteBuffer.allocateDirect(16384)
        do {
            buffer.clear()
            e.execute { try { p.read(sink, buffer) } catch (x: Exception) { sink.onReadError(x) } }
            val r = results.take()
            if (r is Exception) throw IOException("Upload failed", r)
            buffer.flip()
            out.write(ByteArray(buffer.remaining()).also { buffer.get(it) })
        } while (r != true && out.size() < p.length)
        e.execute { p.close() }
        return out.toByteArray()
    }

    private fun deliver(block: () -> Unit) = executor.execute {
        if (!done) try { block() } catch (e: Exception) { finish { callback.onFailed(this, info, CallbackError(e)) } }
    }

    private fun finish(block: () -> Unit) {
        if (done) return
        done = true
        connection?.disconnect()
        executor.execute(block)
    }

    private fun fail(e: IOException) = finish {
        callback.onFailed(this, info, NetError(e, when (e) {
            is UnknownHostException -> NetworkException.ERROR_HOSTNAME_NOT_RESOLVED
            is SocketTimeoutException -> NetworkException.ERROR_TIMED_OUT
            is ConnectException -> NetworkException.ERROR_CONNECTION_REFUSED
            is SocketException -> NetworkException.ERROR_CONNECTION_RESET
            else -> NetworkException.ERROR_OTHER
        }))
    }
}

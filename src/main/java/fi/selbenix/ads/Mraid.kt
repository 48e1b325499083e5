/*
 * Runs MRAID ad content in web views and provides the SDK's side of it. MraidManager downloads
 * mraid.js and keeps it on disk at the path that MraidFiles builds. A page posts messages through
 * MraidWebViewWrapper's JavaScript bridge; they are parsed, then passed on the main thread to
 * RichieMraidEventProcessor. The processor stores global parameters, queues analytics events or
 * makes HTTP requests, and answers the page by evaluating script in it. Commands it doesn't handle
 * go to the wrapper's listener. AdView loads an ad's index.html from disk and runs one group of
 * callbacks, appear or not-appear, once per showAd.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.UrlDownloadException
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/** The MRAID script of this SDK version, "<baseDir>/<version><suffix>". */
class MraidFiles(private val baseDir: File, private val version: String, private val suffix: String) {
    fun getMraidFile(): File = File(baseDir, version + suffix)
}

/** Keeps the MRAID script downloaded from "<baseUrl>mraid/<version>/mraid.js". */
class MraidManager(
    baseUrl: String,
    version: String,
    private val baseDir: File,
    private val executor: Executor,
    networking: AppdataNetworking,
    private val mraidFiles: MraidFiles,
) {
    /**
     * baseUrl is joined as it stands, so it has to end with a slash; version "2.1" gives
     * <baseUrl>mraid/2.1/mraid.js.
     */
    private val url = URL(baseUrl + "mraid/" + version + "/mraid.js")
    private val urlSingleFactory = UrlSingleFactory.make(networking)

    fun refresh() {
        // The file is written on executor; a failed download writes nothing, so an earlier file
        // stays in place.
        urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url)).subscribe({ response ->
            executor.execute {
                baseDir.mkdirs()
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8 before saving.
                if (!Helpers.saveStringToDisk(mraidFiles.getMraidFile(), String(response.bytes))) {
                    Log.warn("Could not save MRAID")
                }
            }
        }, { error -> Log.warn("MRAID download failed", error) })
    }
}

/** HTTP requests that web content asks the app to make (the paywall's purchase calls). */
class MraidNativeRequest(queue: IUrlDownloadQueue) {
    private val urlSingleFactory = UrlSingleFactory.make(queue)

    /** The completion runs on the main thread with the HTTP status (0 = no answer) and the body. */
    fun perform(url: URL, method: String, body: String?, headers: Map<String, String>?, completion: (Int, String?) -> Unit) {
        urlSingleFactory.makeMemorySingle(
            UrlDownloadRequest(
                url = url, method = method, headers = headers,
                contentType = body?.let { "application/json" }, bytesToUpload = body?.toByteArray(),
            )
        ).subscribe({ response ->
            UiThreadExecutor.execute { completion(response.statusCode, String(response.bytes)) }
        }, { error ->
            UiThreadExecutor.execute { completion((error as? UrlDownloadException)?.statusCode ?: 0, null) }
        })
    }
}

/**
 * Handles the SDK's own commands from MRAID web content: "setGlobalParam" {key, value,
 * expireSeconds}, "analytics" {name: JSON array, parameters: JSON object} and "nativeRequest"
 * {id, url, method, body, headers: JSON object}, answered by calling
 * mraid._nativeResponse(id, status, body) in the page.
 */
class RichieMraidEventProcessor(
    val analyticsUploader: AnalyticsUploader?,
    private val globalParameters: ReadWriteKeyValueStore,
    private val nativeRequest: MraidNativeRequest,
) {
    fun globalParameter(key: String): String? = globalParameters.getString(key)

    /** False when the command is not one of the SDK's own. */
    fun process(command: String, params: Map<String, String>, evaluateJavascript: (String) -> Unit): Boolean {
        when (command) {
            "setGlobalParam" -> globalParameters.setString(
                params["key"] ?: return true, params["value"], params["expireSeconds"]?.toIntOrNull() ?: 0,
            )
            "analytics" -> {
                // A missing name or parameters defaults to an empty array or object; malformed
                // JSON throws to the caller, which logs it.
                val json = JSONObject()
                    .put("name", JSONArray(params["name"] ?: "[]"))
                    .put("parameters", JSONObject(params["parameters"] ?: "{}"))
                analyticsUploader?.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(json))
            }
            "nativeRequest" -> {
                // Without an id, no request is made and the page gets no answer.
                val id = params["id"] ?: return true
                // headers arrive as JSON text whose members become the request's header map.
                val headers = params["headers"]?.let { JSONObject(it) }?.let { json ->
                    json.keys().asSequence().associateWith { json.getString(it) }
                }
                // An empty body counts as no body, and a missing url makes the URL constructor
                // throw.
                nativeRequest.perform(URL(params["url"]), params["method"] ?: "GET", params["body"]?.takeIf { it.isNotEmpty() }, headers) { status, body ->
                    evaluateJavascript("mraid._nativeResponse(${JSONObject.quote(id)}, $status, ${body?.let { JSONObject.quote(it) } ?: "null"})")
                }
            }
            else -> return false
        }
        return true
    }
}

/**
 * A web view for MRAID content. The page's mraid.js calls window.RichieMraidNative.postMessage(
 * JSON.stringify({command, params})) and getGlobalParam(key); commands the processor doesn't handle
 * go to the listener on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled")
class MraidWebViewWrapper(
    context: Context,
    keyValueStore: ReadWriteKeyValueStore,
    nativeRequestQueue: IUrlDownloadQueue,
) {
    interface Listener {
        fun onMraidCommand(command: String, params: Map<String, String>)
    }

    var listener: Listener? = null

    // Analytics events go to the AdManager's uploader when there is an AdManager.
    private val processor = RichieMraidEventProcessor(
        try {
            AdManager.getInstance().getEventProcessor().analyticsUploader
        } catch (e: IllegalStateException) {
            null
        },
        keyValueStore,
        MraidNativeRequest(nativeRequestQueue),
    )

    val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        // The page sees this Bridge as window.RichieMraidNative.
        addJavascriptInterface(Bridge(), "RichieMraidNative")
    }

    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            val json = try {
                JSONObject(message)
            } catch (e: Exception) {
                Log.warn("Invalid MRAID message: $message")
                return
            }
            val command = json.optString("command")
            val paramsJson = json.optJSONObject("params") ?: JSONObject()
            // Every param value becomes a string, so nested objects and arrays arrive as JSON
            // text, which process parses back.
            val params = paramsJson.keys().asSequence().associateWith { paramsJson.get(it).toString() }
            UiThreadExecutor.execute {
                val handled = try {
                    processor.process(command, params) { script -> webView.evaluateJavascript(script, null) }
                } catch (e: Exception) {
                    Log.warn("MRAID command $command failed", e)
                    // A command that threw is counted as handled, so it does not also reach the
                    // listener.
                    true
                }
                if (!handled) listener?.onMraidCommand(command, params)
            }
        }

        @JavascriptInterface
        fun getGlobalParam(key: String): String? = processor.globalParameter(key)
    }
}

/**
 * Shows an ad's index.html; tells whether it appeared (shown in a window, or its page loaded) or not
 * (error, or removed first).
 */
class AdView(context: Context) : FrameLayout(context) {
    private val appearCallbacks = mutableListOf<Runnable>()
    private val notAppearCallbacks = mutableListOf<Runnable>()
    /**
     * Makes each showAd report at most once, whichever of appear or not-appear happens first.
     */
    private var reported = false
    /**
     * Records that a page was requested, so attaching to a window later still reports appearance.
     */
    private var adShown = false

    @SuppressLint("SetJavaScriptEnabled")
    private val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        webViewClient = object : WebViewClient() {
            // A finished page counts as appearance even if the view isn't attached; whichever of
            // page finish and window attachment comes first is the one that reports.
            override fun onPageFinished(view: WebView, url: String) = report(appearCallbacks)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors in subresources are ignored; only a failing main page reports
                // not-appeared.
                if (request.isForMainFrame) report(notAppearCallbacks)
            }
        }
    }

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addViewDidAppearCallback(callback: Runnable) {
        appearCallbacks += callback
    }

    fun addViewDidNotAppearCallback(callback: Runnable) {
        notAppearCallbacks += callback
    }

    fun showAd(ad: Ad) {
        // Resetting the flag lets each new showAd report again.
        reported = false
        adShown = true
        webView.loadUrl(Uri.fromFile(ad.localIndex).toString())
        if (isAttachedToWindow) report(appearCallbacks)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (adShown) report(appearCallbacks)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching before anything has been reported counts as not appeared; after a report, this
        // does nothing.
        report(notAppearCallbacks)
    }

    private fun report(callbacks: List<Runnable>) {
        if (reported) return
        reported = true
        callbacks.forEach { it.run() }
    }
}

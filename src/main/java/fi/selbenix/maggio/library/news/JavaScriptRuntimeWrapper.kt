/*
 * Builds a JavaScript engine whose global fetch(url) calls back into Kotlin, which makes the HTTP
 * request over Cronet and returns the response to the script as a JSON string. The request runs on
 * a new thread, and the calling thread blocks on a queue until that thread posts either a
 * status-and-body object or an errorDescription object. A bearer token is added when the request
 * URL matches a tab's news feed configuration that asks for authorization. Other scripts and
 * context values are evaluated in the same engine afterwards.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue

class JavaScriptRuntimeWrapper constructor(private val config: AppConfig, private val cronetEngine: CronetEngine) {

    val jsEngine = JavaScriptEngine()

    /**
     * This is resolved through Provider.async on every access, so it is null whenever that is
     * null.
     */
    val entitlementsProvider: EntitlementsProvider?
        get() = Provider.async?.entitlementsProvider

    val oauth2LoginManager: OAuth2LoginManager?
        get() = Provider.async?.oauth2LoginManager

    val customFetchInterface = object : CustomFetchInterface {
        @Throws(IOException::class)
        private fun downloadString(con: HttpURLConnection): String {
            // The whole body is buffered before decoding as UTF-8, so a multibyte character is
            // never split across reads.
            return ByteArrayOutputStream().let {
                con.inputStream.download(it)
                val data: ByteArray = it.toByteArray()
                String(data, StandardCharsets.UTF_8)
            }
        }

        private fun authHeader(url: URL): String? {
            val tabConfigurations = config.tabConfigurations

            val newsConfig = config.newsConfig
            val baseUrl = newsConfig?.sectionBaseUrl?.let { URL(it) }

            // Tab whose news feed URL matches the requested URL
            val configuration = tabConfigurations!!.find { tabItemConfiguration ->
                val newsFeedConfig = tabItemConfiguration.newsFeedConfig ?: return@find false
                val feedUrl = URL(newsFeedConfig.url)
                if (feedUrl.protocol != null && feedUrl.host != null) url == feedUrl else baseUrl?.let { URL(it, newsFeedConfig.url) } == feedUrl
            } ?: return null

            // The !! holds because find only matches tabs with a non-null newsFeedConfig; a URL
            // with no matching tab already returned null above and is sent without a header.
            val authRefreshMode = configuration.newsFeedConfig!!.authRefreshMode
            if (authRefreshMode == NoAuthorization) {
                return null
            }

            // NoAuthorization has already returned; the compiler still needs its branch.
            val tokenSource = when (authRefreshMode) {
                is SendAuthorization -> authRefreshMode.source
                is SendAuthorizationNoHiddenRefresh -> authRefreshMode.source
                NoAuthorization -> return null
            }

            // Each token source maps to one provider; runBlocking makes the OAuth2 token calls
            // complete on this worker thread before the connection is opened.
            val token: String? =
                when (tokenSource) {
                    RICHIE_TOKEN -> entitlementsProvider?.jwt
                    OAUTH2_ID -> runBlocking { oauth2LoginManager?.idToken() }
                    OAUTH2_ACCESS -> runBlocking { oauth2LoginManager?.accessToken() }
                }

            if (token == null) {
                Log.warn("URL $url requires authorization header but we don't have a token")
                return null
            }

            return "Bearer $token"
        }

        private fun connectionFromURL(url: URL): HttpURLConnection {
            val connection = cronetEngine.openConnection(url) as HttpURLConnection
            val authHeaderString = authHeader(url)
            if (authHeaderString != null) {
                connection.setRequestProperty("Authorization", authHeaderString)
            }

            // connect() sends the request here, so the Authorization header must already be set
            // above.
            connection.useCaches = true
            connection.connect()
            return connection
        }

        override fun customFetch(urlString: String): String {
            // This is a one-slot handoff: the worker adds exactly one string on both the success
            // path and the caught-exception path, and take() below waits for it.
            val result = LinkedBlockingQueue<String>()
            Thread {
                var jsonData: String
                try {
                    val connection: HttpURLConnection = connectionFromURL(URL(urlString))

                    val responseData = downloadString(connection)
                    val responseStatus = connection.responseCode
                    // For example, a 200 response with body [] becomes
                    // {"response":{"status":200,"body":"[]"}}.
                    jsonData = Gson().toJson(
                        mapOf(
                            "response" to mapOf(
                                "status" to responseStatus,
                                "body" to responseData
                            )
                        )
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    // A caught exception becomes {"errorDescription":"<exception text>"}, so the
                    // script still receives a string rather than a thrown error.
                    jsonData = Gson().toJson(mapOf("errorDescription" to e.toString()))
                    Log.warn("Error response from fetch: $jsonData")
                }

                result.add(jsonData)
            }.start()

            return result.take()
        }
    }

    init {
        // This must run before the evaluate below, because the fetch wrapper it defines calls
        // fetchObject.
        jsEngine.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface)

        jsEngine.evaluate(
            "var fetch = function(url) {\n" +
                "                return fetchObject.customFetch(url);\n" +
                "            }"
        )
    }

    fun evaluateScript(script: String): Any? = jsEngine.evaluate(script)

    fun setJSContextObject(value: Any, key: String) {
        // quote turns the text into a JSON string literal, so value {"a":1} with key cfg runs var
        // cfg = JSON.parse("{\"a\":1}"); value's toString must itself be valid JSON for the parse
        // to succeed.
        val jsonData = JSONObject.quote(value.toString())
        val codeString = "var $key = JSON.parse($jsonData);"
        jsEngine.evaluate(codeString)
    }
}

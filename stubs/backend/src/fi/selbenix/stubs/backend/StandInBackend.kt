// Stand-in backend: one small HTTP server on 127.0.0.1 that takes the place of the app's servers
// (app config, editions catalogue and files, news feeds and search, the saved-articles list API,
// entitlements and tokens, the ad server, asset packs, images) for the start command and the tests.
// It serves the data files under stubs/backend/data/ and computes the dynamic answers in Routes.kt.
package fi.selbenix.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class Request(
    val method: String,
    /** The path without the leading slash, e.g. "news/search". */
    val path: String,
    val query: Map<String, String>,
    private val exchange: HttpExchange,
    val body: ByteArray,
) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.takeIf { it != header("Authorization") }

    val text: String get() = String(body, Charsets.UTF_8)

    /** A form-encoded body, as a map. */
    val form: Map<String, String> get() = parseForm(text)
}

class Response(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, json: Any) = Response(status, "application/json", json.toString().toByteArray())
        fun status(status: Int) = Response(status, "text/plain", ByteArray(0))
    }
}

class Route(val method: String, val path: Regex, val handle: (Request, MatchResult) -> Response)

fun parseForm(text: String): Map<String, String> =
    text.split('&').filter { it.isNotEmpty() }.associate {
        val (key, value) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

object StandInBackend {
    const val BASE_URL_PROPERTY = "TEST_RUNNER_SERVER_URL"

    private var server: HttpServer? = null

    lateinit var baseUrl: String
        private set

    lateinit var dataDir: File
        private set

    /**
     * Starts the server once per JVM on a free port and points the app's base-URL setting at it.
     * The data folder is STANDIN_BACKEND_DATA, or stubs/backend/data found from the working directory up.
     */
    @JvmStatic
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl
        dataDir = System.getProperty("STANDIN_BACKEND_DATA")?.let(::File) ?: findDataDir()
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        httpServer.createContext("/") { exchange -> exchange.use { handle(it) } }
        httpServer.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-backend").apply { isDaemon = true } }
        // The server's dispatcher thread takes the daemon state of the thread that starts it; a
        // daemon lets the JVM end when the start command or the tests are done.
        Thread { httpServer.start() }.apply { isDaemon = true; start(); join() }
        server = httpServer
        baseUrl = "http://127.0.0.1:${httpServer.address.port}/"
        System.setProperty(BASE_URL_PROPERTY, baseUrl)
        return baseUrl
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun findDataDir(): File =
        generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/backend/data") }
            .firstOrNull { it.isDirectory }
            ?: throw IllegalStateException("stubs/backend/data not found; set STANDIN_BACKEND_DATA")

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val request = Request(
            method = exchange.requestMethod,
            path = uri.rawPath.removePrefix("/").let { URLDecoder.decode(it, "UTF-8") },
            query = parseForm(uri.rawQuery ?: ""),
            exchange = exchange,
            body = exchange.requestBody.readBytes(),
        )
        val response = try {
            Routes.all.firstNotNullOfOrNull { route ->
                if (route.method != request.method) null
                else route.path.matchEntire(request.path)?.let { route.handle(request, it) }
            } ?: serveFile(request)
        } catch (e: Exception) {
            Response.json(500, com.google.gson.JsonObject().apply { addProperty("error", e.toString()) })
        }
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        val bytes = if (request.method == "HEAD") ByteArray(0) else response.body
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** A data file, with {{BASE}} filled in in text files; generated images for missing images/ paths. */
    private fun serveFile(request: Request): Response {
        if (request.method != "GET" && request.method != "HEAD") return Response.status(405)
        val file = dataFile(request.path)
        if (file == null || !file.isFile) {
            return if (request.path.startsWith("images/")) Placeholders.image(request) else Response.status(404)
        }
        val type = contentType(file.name)
        val bytes = if (type.startsWith("text/") || type.endsWith("json") || type.endsWith("javascript") || type.endsWith("xml")) {
            file.readText().replace("{{BASE}}", baseUrl).toByteArray()
        } else {
            file.readBytes()
        }
        return withEtag(request, Response(200, type, bytes))
    }

    /** Adds an ETag made from the body, and answers 304 when the request already has it. */
    fun withEtag(request: Request, response: Response): Response {
        val digest = java.security.MessageDigest.getInstance("SHA-1").digest(response.body)
        val etag = "\"" + digest.take(8).joinToString("") { "%02x".format(it) } + "\""
        if (request.header("If-None-Match") == etag) return Response(304, response.contentType, ByteArray(0), mapOf("ETag" to etag))
        return Response(response.status, response.contentType, response.body, response.headers + ("ETag" to etag))
    }

    /** The data file at [path], or null for a path that leaves the data folder. */
    fun dataFile(path: String): File? {
        val file = File(dataDir, path).canonicalFile
        return file.takeIf { it.path.startsWith(dataDir.canonicalPath + File.separator) }
    }

    fun dataText(path: String): String? = dataFile(path)?.takeIf { it.isFile }?.readText()?.replace("{{BASE}}", baseUrl)

    private fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "json" -> "application/json"
        "js" -> "application/javascript"
        "html", "htm" -> "text/html; charset=utf-8"
        "css" -> "text/css"
        "txt" -> "text/plain; charset=utf-8"
        "xml" -> "application/xml"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "sqlite3", "sqlite", "db" -> "application/x-sqlite3"
        else -> "application/octet-stream"
    }
}

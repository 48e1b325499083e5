/*
 * Serves article pages, assets, images and mraid.js to a WebView over plain HTTP on the loopback
 * interface. start binds the socket and runs an accept loop on a daemon thread, which hands each
 * connection to the request executor. stop closes the socket, which ends the loop, and shuts down
 * the file-observer executor. Each connection carries one request, whose path resolve maps to a
 * stream and a content type; an unresolved path answers 404. Bodies are fully buffered so an exact
 * Content-Length can be sent.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import kotlin.concurrent.thread

class NewsArticleHttpUrlFactory {
    fun appAsset(port: Int, filename: String) = "http://127.0.0.1:$port/assets/$filename"
    fun article(port: Int, publisherId: String) = "http://127.0.0.1:$port/article/$publisherId"
}

class NewsArticleHttpServer @JvmOverloads constructor(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val fileObserverExecutor: ScheduledExecutorService,
    private val requestExecutor: Executor,
    private val port: Int = 0,
) {
    private var serverSocket: ServerSocket? = null

    /**
     * With the default port 0, the system picks a free port; the value is -1 while not running.
     */
    val listeningPort: Int get() = serverSocket?.localPort ?: -1

    fun start() {
        // A second start while running does nothing.
        if (serverSocket != null) return
        // Backlog of 16, bound to the loopback address, so only local connections are accepted.
        val socket = ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        thread(isDaemon = true, name = "NewsArticleHttpServer") {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: Exception) {
                    // accept throws once stop closes the socket, and that ends the loop.
                    break
                }
                requestExecutor.execute { handle(client) }
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        serverSocket = null
        fileObserverExecutor.shutdown()
    }

    private fun handle(client: Socket) = client.use {
        try {
            // Only the request line is read and headers are ignored. "GET /assets/a%20b.css?v=2
            // HTTP/1.1" yields the path "/assets/a b.css".
            val requestLine = client.getInputStream().bufferedReader().readLine() ?: return
            val path = URLDecoder.decode(requestLine.split(" ").getOrNull(1)?.substringBefore('?') ?: "/", "UTF-8")
            val (stream, type) = resolve(path) ?: (null to "text/plain")
            val out = client.getOutputStream()
            if (stream == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            } else {
                val body = stream.use { it.readBytes() }
                out.write("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n".toByteArray())
                out.write(body)
            }
            out.flush()
        } catch (e: Exception) {
            Log.warn("Local HTTP request failed: $e")
        }
    }

    private fun resolve(path: String): Pair<InputStream, String>? = when {
        path == "/mraid.js" -> mraidFileProvider()?.takeIf { it.isFile }?.let { it.inputStream() to "application/javascript" }
        path.startsWith("/assets/") -> assetsDir()?.let { dir ->
            val root = File(dir).canonicalFile
            // Canonical paths resolve "..", so "/assets/../x" lands outside the root, returns null
            // and gets a 404.
            File(root, path.removePrefix("/assets/")).canonicalFile.takeIf { it.path.startsWith(root.path) }?.let { file ->
                // A file still being written is served once it is on disk.
                val stream = BlockingFileInputStream()
                LocalFileObserver(file.path, fileObserverExecutor, fileObserverExecutor) { stream.fileIsOnDisk(file) }
                stream to (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            }
        }
        path.startsWith("/image/") -> Provider.async?.newsNetworking
            ?.let { runCatching { it.image(path.removePrefix("/image/"), null) }.getOrNull() }
            ?.let { it.inputStream() to (URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream") }
        path.startsWith("/article/") -> Provider.async?.newsNetworking?.articlePage(path.removePrefix("/article/"))
            ?.let { it to "text/html; charset=utf-8" }
        else -> null
    }
}

/*
 * Stand-in for the player's server, which is outside. A small working HTTP server on the JDK's
 * com.sun.net.httpserver: it serves the playlist (folder/playlist.smil, with Last-Modified), the
 * cache list (folder/cachecontent.xml) and any other file of the folder by its path, and keeps what
 * it receives (status, screenshots, reports, logs) in memory and under folder/received/.
 * Start: see README.md.
 */
package io.valnevo.stubs.player

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class PlayerServer(private val root: File, port: Int = 0, private val host: String = "127.0.0.1") : Closeable {

    /** One request as it arrived. */
    class Request(val method: String, val path: String, val headers: Map<String, List<String>>, val body: ByteArray)

    val requests = CopyOnWriteArrayList<Request>()

    private val server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String get() = "http://$host:${server.address.port}/"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val request = Request(exchange.requestMethod, path, exchange.requestHeaders.toMap(), exchange.requestBody.readBytes())
        requests += request
        println("${request.method} $path ${request.body.size} bytes")

        if (request.method == "POST") {
            File(root, "received").apply { mkdirs() }
                .resolve("${requests.size}-${path.trim('/').replace('/', '-')}")
                .writeBytes(request.body)
            exchange.sendResponseHeaders(200, -1)
            return
        }
        val name = when (path) {
            "/playlist" -> "playlist.smil"
            "/cachecontent" -> "cachecontent.xml"
            else -> path.trimStart('/')
        }
        val file = File(root, name)
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.set("Last-Modified", httpDate(file.lastModified()))
        if (request.method == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        }
    }

    override fun close() = server.stop(0)

    private fun httpDate(millis: Long) = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }
        .format(Date(millis))
}

/** Arguments: the folder to serve, then optionally the port (8080) and the address (127.0.0.1). */
fun main(args: Array<String>) {
    val server = PlayerServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080, args.getOrNull(2) ?: "127.0.0.1")
    println("Player server stand-in at ${server.url}, serving ${File(args[0]).absolutePath}")
}

// A stand-in for the app's update site: serves latest.json and the offered file over HTTP on 127.0.0.1.
package com.galteno.stubs.update

import com.galteno.app.android.update.UpdateSite
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections

/**
 * Offers [file] as version [versionCode]/[versionName] at `/app/android/latest.json`, and serves it at the path
 * of the offered url (`UpdateSite.APK_PREFIX` + versionName + ".apk" without `UpdateSite.ORIGIN`). The answer is
 * compact, key-sorted JSON whose sha256 is computed from [file]. A test points the app at it with
 * `UpdateHttp(origin = site.origin)` and closes it when done.
 */
class LocalUpdateSite(val versionCode: Long, val versionName: String, file: ByteArray) : AutoCloseable {
    /** The url the answer offers: under UpdateSite.APK_PREFIX, as the app requires. */
    val url: String = UpdateSite.APK_PREFIX + versionName + ".apk"

    /** Lower-case hex SHA-256 of the offered file. */
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }

    /** What the file path sends; the offered file unless a test swaps it (a file damaged on its way). */
    @Volatile var served: ByteArray = file

    /** Paths asked for, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val filePath = url.removePrefix(UpdateSite.ORIGIN)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** "http://127.0.0.1:PORT", to give to UpdateHttp as its origin. */
    val origin: String

    init {
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
        origin = "http://127.0.0.1:${server.address.port}"
    }

    /** The latest.json body. */
    fun latestJson(): String =
        "{\"sha256\":\"$sha256\",\"url\":${quote(url)},\"versionCode\":$versionCode,\"versionName\":${quote(versionName)}}"

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += path
        val body = when {
            exchange.requestMethod != "GET" -> return send(exchange, 405, ByteArray(0))
            path == UpdateSite.LATEST_PATH -> latestJson().toByteArray(Charsets.UTF_8)
            path == filePath -> served
            else -> return send(exchange, 404, ByteArray(0))
        }
        if (path == UpdateSite.LATEST_PATH) exchange.responseHeaders.add("Content-Type", "application/json")
        send(exchange, 200, body)
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        // -1 declares an empty body; 0 would mean "chunked".
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    private fun quote(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    override fun close() = server.stop(0)
}

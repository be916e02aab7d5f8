// Stand-in for the promo feed (GET /v1/promo?app=…&lang=…): a local HTTP server on 127.0.0.1 that answers with the promo list kept in a file.
package com.pelrotia.stubs.promo

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PromoServer private constructor(private val server: HttpServer) : AutoCloseable {

    /** What `pelrotia.promo.url` is set to for runs and tests. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/promo"

    override fun close() = server.stop(0)

    companion object {
        /**
         * Serves [file] (a JSON object with a "promos" array) at /v1/promo. The file is read on
         * every request, so edits show up at once; a request without `app` is refused (400), and
         * a missing file answers 404.
         */
        fun start(file: File): PromoServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/v1/promo") { ex ->
                val query = ex.requestURI.rawQuery.orEmpty().split('&')
                    .mapNotNull { it.split('=', limit = 2).takeIf { kv -> kv.size == 2 } }
                    .associate { (k, v) -> k to v }
                val (code, body) = when {
                    ex.requestMethod != "GET" -> 405 to """{"error":"method"}"""
                    query["app"].isNullOrBlank() -> 400 to """{"error":"app"}"""
                    !file.isFile -> 404 to """{"error":"no promo list"}"""
                    else -> 200 to file.readText()
                }
                val bytes = body.toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            return PromoServer(server)
        }
    }
}

// Stand-in for the remote config / update feed: a local HTTP server on 127.0.0.1 that serves the files of one folder — `config.json` (the signed config envelope) and the APKs its releases point at.
package com.pelrotia.stubs.feed

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64

class FeedServer private constructor(private val server: HttpServer) : AutoCloseable {

    /** What `pelrotia.config.url` is set to for runs and tests. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /**
         * Serves the files of [dir] by name (`GET /config.json`, `GET /app.apk`…). Files are read
         * on every request, so a rewritten config shows up at once; a missing file answers 404.
         */
        fun start(dir: File): FeedServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { ex ->
                val name = ex.requestURI.path.removePrefix("/")
                val file = File(dir, name)
                val (code, bytes) = when {
                    ex.requestMethod != "GET" -> 405 to "method".toByteArray()
                    name.isEmpty() || '/' in name || name.startsWith(".") || !file.isFile -> 404 to "not found".toByteArray()
                    else -> 200 to file.readBytes()
                }
                if (name.endsWith(".json")) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            server.start()
            return FeedServer(server)
        }

        /** The signed envelope the app reads: `{"alg":"ECDSA_P256_SHA256","payload":b64,"sig":b64}`. */
        fun envelope(payload: ByteArray, key: PrivateKey): String {
            val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(payload) }.sign()
            val b64 = Base64.getEncoder()
            return """{"alg":"ECDSA_P256_SHA256","payload":"${b64.encodeToString(payload)}","sig":"${b64.encodeToString(sig)}"}"""
        }
    }
}

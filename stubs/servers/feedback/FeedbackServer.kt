// Stand-in for the feedback endpoint (POST /v1/feedback): a local HTTP server on 127.0.0.1 that keeps every submission it receives (and writes each to a folder when given one).
package com.pelrotia.stubs.feedback

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FeedbackServer private constructor(private val server: HttpServer) : AutoCloseable {

    /** Submissions received, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()

    /** What `pelrotia.feedback.url` is set to for runs and tests. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /**
         * Accepts `{type,title,body,…}` and answers `{"status":"ok","id":n}`; a body that is not
         * JSON or lacks type, title or body answers 400 `{"status":"error","error":"bad_request"}`.
         */
        fun start(dir: File? = null): FeedbackServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = FeedbackServer(http)
            http.createContext("/v1/feedback") { ex ->
                val json = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
                val reply = when {
                    ex.requestMethod != "POST" -> 405 to JSONObject().put("status", "error").put("error", "method")
                    json == null || listOf("type", "title", "body").any { json.optString(it).isBlank() } ->
                        400 to JSONObject().put("status", "error").put("error", "bad_request")
                    else -> synchronized(server) {
                        server.received += json
                        val id = server.received.size
                        dir?.let { File(it.apply { mkdirs() }, "feedback-$id.json").writeText(json.toString(2)) }
                        200 to JSONObject().put("status", "ok").put("id", id)
                    }
                }
                val bytes = reply.second.toString().toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.first, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            http.start()
            return server
        }
    }
}

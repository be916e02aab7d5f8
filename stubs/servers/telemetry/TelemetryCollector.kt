// Stand-in for the product telemetry collector (POST /v1/events): a local HTTP server on 127.0.0.1 that stores each new event and answers the ack the app's AckParser reads (every sent event_id sorted into accepted / duplicate / rejected).
package com.pelrotia.stubs.telemetry

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class TelemetryCollector private constructor(
    private val server: HttpServer,
    private val productKey: String,
) : AutoCloseable {

    /** Events accepted, in arrival order. */
    val events = CopyOnWriteArrayList<JSONObject>()
    private val seen = HashSet<String>()

    /** What `pelrotia.telemetry.url` is set to for runs and tests. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    /**
     * Sorts the batch: an id seen before is `duplicate`, an event without a name `rejected`, the
     * rest `accepted` and kept.
     */
    private fun ack(batch: JSONObject): JSONObject = synchronized(this) {
        val accepted = JSONArray()
        val duplicate = JSONArray()
        val rejected = JSONArray()
        val list = batch.getJSONArray("events")
        for (i in 0 until list.length()) {
            val e = list.getJSONObject(i)
            val id = e.getString("event_id")
            when {
                id in seen -> duplicate.put(id)
                e.optString("name").isBlank() -> rejected.put(JSONObject().put("event_id", id).put("reason", "no_name"))
                else -> {
                    seen += id
                    events += e
                    accepted.put(id)
                }
            }
        }
        JSONObject().put("status", "ok").put("accepted", accepted).put("duplicate", duplicate)
            .put("retry", JSONArray()).put("rejected", rejected)
    }

    companion object {
        /** A non-blank [productKey] must come in `X-Product-Key`, else 401. A body that is not a batch answers 400. */
        fun start(productKey: String = ""): TelemetryCollector {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val collector = TelemetryCollector(http, productKey)
            http.createContext("/v1/events") { ex ->
                val batch = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
                val (code, body) = when {
                    ex.requestMethod != "POST" -> 405 to JSONObject().put("status", "error")
                    productKey.isNotBlank() && ex.requestHeaders.getFirst("X-Product-Key") != productKey ->
                        401 to JSONObject().put("status", "error").put("error", "unauthorized")
                    batch == null || batch.optInt("protocol_version") != 1 -> 400 to JSONObject().put("status", "error")
                    else -> runCatching { 200 to collector.ack(batch) }
                        .getOrElse { 400 to JSONObject().put("status", "error").put("error", "bad_batch") }
                }
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            http.start()
            return collector
        }
    }
}

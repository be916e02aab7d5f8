// Stand-in for the licence server (plain JVM HTTP on 127.0.0.1): speaks the app's licence routes and
// always refuses — activate/renew answer [refusal] (no_license unless a run or test picks expired,
// too_many_devices or device_inactive), redeem answers invalid_code, status answers an inactive
// device, and checkout hands out a local page whose payment never completes. It never issues a
// licence token or core key.
package com.pelrotia.stubs.license

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LicenseServer(private val refusal: String = "no_license") : AutoCloseable {

    /** One received call: its path and JSON body. */
    data class Call(val path: String, val body: JSONObject)

    val calls = CopyOnWriteArrayList<Call>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/") { ex -> answerApi(ex) }
        createContext("/checkout/") { ex -> answerCheckoutPage(ex) }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private fun answerApi(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod != "POST") return send(ex, 405, error("method_not_allowed"))
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            ?: return send(ex, 400, error("bad_request"))
        calls += Call(path, body)
        when (path) {
            "/v1/license/activate", "/v1/license/renew" ->
                if (missing(body, "google_id_token", "device_fp", "device_pub_b64")) send(ex, 400, error("bad_request"))
                else send(ex, 403, error(refusal))
            "/v1/license/redeem" ->
                if (missing(body, "google_id_token", "code")) send(ex, 400, error("bad_request"))
                else send(ex, 400, error("invalid_code"))
            "/v1/license/status" ->
                if (!body.has("account_id") || missing(body, "device_fp")) send(ex, 400, error("bad_request"))
                else send(ex, 200, JSONObject().put("status", "ok").put("active", false).put(
                    "entitlement",
                    JSONObject().put("status", "expired").put("plan", JSONObject.NULL).put("exp", JSONObject.NULL),
                ))
            "/v1/checkout" -> when {
                missing(body, "google_id_token", "plan") -> send(ex, 400, error("bad_request"))
                else -> send(ex, 200, JSONObject().put("status", "ok").put("checkout_url", "$baseUrl/checkout/unpaid"))
            }
            else -> send(ex, 404, error("not_found"))
        }
    }

    /** The checkout page: it offers nothing to pay with, so the purchase never completes. */
    private fun answerCheckoutPage(ex: HttpExchange) {
        val html = "<html><body><h1>Checkout</h1><p>Payment is not available on this machine; " +
            "nothing has been charged and the plan stays unpaid.</p></body></html>"
        val bytes = html.toByteArray()
        ex.responseHeaders.add("content-type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun missing(body: JSONObject, vararg keys: String) = keys.any { body.optString(it).isEmpty() }

    private fun error(code: String) = JSONObject().put("status", "error").put("error", code)

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

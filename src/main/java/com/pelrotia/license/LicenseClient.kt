/*
 * Sends license requests as JSON POSTs to a configurable base URL and turns each reply into a
 * result type. Every public method builds a JSONObject body and hands it to postRaw. postRaw runs
 * the blocking connection on the IO dispatcher and returns a status and text pair, which goes to a
 * matching parse function. Activate and renew also attach device profile fields through
 * applyProfile.
 */
package com.pelrotia.license

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** HTTP implementation of [LicenseApi] against the Worker routes. */
class LicenseClient(
    private val baseUrl: String = LicenseConst.WORKER_BASE_URL,
) : LicenseApi {

    /**
     * Same body as renew plus force_transfer, sent to the activate route.
     */
    override suspend fun activate(
        idToken: String, deviceFp: String, devicePubB64: String,
        profile: DeviceProfile, force: Boolean, aaVer: String?,
    ): LicenseResult = postRaw(
        "/v1/license/activate",
        JSONObject().put("google_id_token", idToken)
            .put("device_fp", deviceFp).put("device_pub_b64", devicePubB64)
            .put("force_transfer", force)
            .applyProfile(profile, aaVer),
    ).let { (code, text) -> parseLicenseResponse(code, text) }

    override suspend fun renew(
        idToken: String, deviceFp: String, devicePubB64: String,
        profile: DeviceProfile, aaVer: String?,
    ): LicenseResult = postRaw(
        "/v1/license/renew",
        JSONObject().put("google_id_token", idToken)
            .put("device_fp", deviceFp).put("device_pub_b64", devicePubB64)
            .applyProfile(profile, aaVer),
    ).let { (code, text) -> parseLicenseResponse(code, text) }

    /**
     * The lambda names the status `status` because `code` here is the redeem code parameter.
     */
    override suspend fun redeem(idToken: String, code: String): RedeemResult =
        postRaw("/v1/license/redeem", JSONObject().put("google_id_token", idToken).put("code", code))
            .let { (status, text) -> parseRedeemResponse(status, text) }

    override suspend fun checkout(idToken: String, plan: String): CheckoutResult =
        postRaw("/v1/checkout", JSONObject().put("google_id_token", idToken).put("plan", plan))
            .let { (code, text) -> parseCheckoutResponse(code, text) }

    override suspend fun checkDevice(accountId: Long, deviceFp: String): StatusResult =
        postRaw(
            "/v1/license/status",
            JSONObject().put("account_id", accountId).put("device_fp", deviceFp),
        ).let { (code, text) -> parseStatusResult(code, text) }

    private fun JSONObject.applyProfile(p: DeviceProfile, aaVer: String? = null): JSONObject {
        put("model", p.model).put("app_ver", p.appVer).put("os_ver", p.osVer)
            .put("sdk", p.sdk).put("manufacturer", p.manufacturer).put("rom", p.rom)
        // aa_ver is left out entirely when it is null or blank, rather than sent empty.
        if (!aaVer.isNullOrBlank()) put("aa_ver", aaVer)
        return this
    }

    /** Posts [body] as JSON; returns the status code and body text, or (-1, "") on any failure. */
    private suspend fun postRaw(path: String, body: JSONObject): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // Any exception here, such as a bad URL, a timeout or an I/O error, becomes (-1, "").
            runCatching {
                val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    // Connect and read each allow up to 15 seconds.
                    connectTimeout = 15_000; readTimeout = 15_000
                    setRequestProperty("content-type", "application/json")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream, so a 404 with a JSON error body
                // yields (404, body). A null stream yields "".
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                code to text
            }.getOrDefault(-1 to "")
        }
}

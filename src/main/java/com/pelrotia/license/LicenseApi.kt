package com.pelrotia.license

import org.json.JSONObject

/**
 * The seam to the licensing server.
 */
interface LicenseApi {

    /** Mint a session. */
    suspend fun activate(
        idToken: String,
        deviceFp: String,
        devicePubB64: String,
        profile: DeviceProfile,
        force: Boolean = false,
        aaVer: String? = null,
    ): LicenseResult

    /** Check the status of a device on an account. */
    suspend fun checkDevice(
        accountId: Long,
        deviceFp: String,
    ): StatusResult

    /** Start a checkout for [plan]. */
    suspend fun checkout(
        idToken: String,
        plan: String,
    ): CheckoutResult

    /** Redeem a license [code]. */
    suspend fun redeem(
        idToken: String,
        code: String,
    ): RedeemResult

    /** Re-anchor an existing session. */
    suspend fun renew(
        idToken: String,
        deviceFp: String,
        devicePubB64: String,
        profile: DeviceProfile,
        aaVer: String? = null,
    ): LicenseResult
}

// ----- lifetime shortcut-to-renew gate -----

/**
 * True only if /status reports something the locally-active token doesn't already
 * reflect, so a lifetime purchase can UPGRADE a token that was minted as something
 * else. Compared by WHAT the entitlement is (status/plan); exp is a trigger ONLY
 * when the server reports one.
 */
fun needsRenew(
    localStatus: String?,
    localPlan: String?,
    localExp: Long,
    snap: EntitlementSnapshot,
): Boolean {
    // A lifetime status on the server upgrades any local status that is not lifetime, including a
    // null one.
    if (snap.status == "lifetime" && localStatus != "lifetime") return true
    // A null server exp never triggers a renew, and parseStatusResult maps non-positive exp to
    // null. For example, local 100 and server 200 renews, but a missing server exp does not.
    if (snap.exp != null && snap.exp != localExp) return true
    // Null server fields never trigger a renew, so omitting status or plan keeps the local token.
    if (snap.status != null && snap.status != localStatus) return true
    if (snap.plan != null && snap.plan != localPlan) return true
    return false
}

// ----- response parsing -----

/** A negative httpCode means the transport failed before any response arrived. */
fun parseCheckoutResponse(httpCode: Int, body: String): CheckoutResult {
    // This returns before parsing, since a failed transport leaves no body to parse.
    if (httpCode < 0) return CheckoutResult.Err("network_error")
    return try {
        val json = JSONObject(body)
        val checkoutUrl = json.optString("checkout_url", "")
        // A 2xx reply with status ok but an empty checkout_url is still an error.
        if (httpCode in 200..299 && json.optString("status") == "ok" && checkoutUrl.isNotEmpty()) {
            CheckoutResult.Ok(checkoutUrl)
        } else {
            // Without an "error" field the code falls back to its own, e.g. "http_500".
            CheckoutResult.Err(json.optString("error", "http_$httpCode"))
        }
    } catch (e: Throwable) {
        CheckoutResult.Err("parse_error")
    }
}

/**
 * There is no negative-code guard: a negative code fails the 2xx check and yields UNKNOWN.
 */
fun parseDeviceStatus(httpCode: Int, body: String): DeviceStatus =
    try {
        val json = JSONObject(body)
        if (httpCode in 200..299 && json.optString("status") == "ok") {
            // A missing "active" field reads as false, so the result is INACTIVE, not UNKNOWN.
            if (json.optBoolean("active")) DeviceStatus.ACTIVE else DeviceStatus.INACTIVE
        } else {
            DeviceStatus.UNKNOWN
        }
    } catch (e: Throwable) {
        DeviceStatus.UNKNOWN
    }

fun parseLicenseResponse(httpCode: Int, body: String): LicenseResult {
    if (httpCode < 0) return LicenseResult.Err("network_error")
    return try {
        val json = JSONObject(body)
        if (httpCode in 200..299 && json.optString("status") == "ok") {
            // A malformed core_ptr is dropped instead of failing the whole response.
            val corePtr = json.optJSONObject("core_ptr")?.let { ptr ->
                runCatching {
                    CorePtr(
                        ptr.getString("r2_url"),
                        ptr.getString("version"),
                        ptr.getString("sha256"),
                        ptr.optInt("min_core_api", 0),
                    )
                }.getOrNull()
            }
            val coreKeyWrapped = json.optString("core_key_wrapped", "").ifEmpty { null }
            // Absent or empty ⇒ null, so the caller can retain the persisted value.
            val plan = if (json.isNull("plan")) null else json.optString("plan", "").ifEmpty { null }
            val entitlementStatus =
                if (json.isNull("entitlement_status")) null
                else json.optString("entitlement_status", "").ifEmpty { null }
            LicenseResult.Ok(
                json.getString("license_token"),
                json.getLong("entitlement_exp"),
                corePtr,
                coreKeyWrapped,
                plan,
                entitlementStatus,
            )
        } else {
            LicenseResult.Err(json.optString("error", "http_$httpCode"))
        }
    } catch (e: Throwable) {
        LicenseResult.Err("parse_error")
    }
}

fun parseRedeemResponse(httpCode: Int, body: String): RedeemResult {
    if (httpCode < 0) return RedeemResult.Err("network_error")
    return try {
        val json = JSONObject(body)
        if (httpCode in 200..299 && json.optString("status") == "ok") {
            RedeemResult.Ok(json.getLong("entitlement_exp"))
        } else {
            RedeemResult.Err(json.optString("error", "http_$httpCode"))
        }
    } catch (e: Throwable) {
        RedeemResult.Err("parse_error")
    }
}

fun parseStatusResult(httpCode: Int, body: String): StatusResult {
    // The entitlement snapshot is read whatever the HTTP code, so a non-2xx body can still carry
    // one.
    val status = parseDeviceStatus(httpCode, body)
    val snapshot = try {
        val entitlement = JSONObject(body).optJSONObject("entitlement")
        if (entitlement == null) {
            EntitlementSnapshot(null, null, null)
        } else {
            val entStatus =
                if (entitlement.isNull("status")) null
                else entitlement.optString("status", "").ifEmpty { null }
            val entPlan =
                if (entitlement.isNull("plan")) null
                else entitlement.optString("plan", "").ifEmpty { null }
            // Non-positive exp is treated as "not reported".
            val entExp =
                if (entitlement.isNull("exp")) null
                else entitlement.optLong("exp").takeIf { it > 0L }
            EntitlementSnapshot(entStatus, entPlan, entExp)
        }
    } catch (e: Throwable) {
        EntitlementSnapshot(null, null, null)
    }
    return StatusResult(status, snapshot)
}

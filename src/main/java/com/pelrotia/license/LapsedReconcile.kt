package com.pelrotia.license

/**
 * Pure decisions for the LAPSED reconcile poll and its token-reuse sign-in.
 */

// Poll/ask cadence while LAPSED: asks ride every 5th round and the final round,
// spaced at least this far apart.
internal const val LAPSED_MIN_ASK_SPACING_MS = 8_000L
/**
 * With rounds = 12, rounds 0, 5, 10 and 11 may ask, each only once 8 000 ms have passed since the
 * last ask.
 */
internal const val LAPSED_POLL_EVERY_ROUNDS = 5

/** Whether a LAPSED poll round may raise the sign-in wall. */
internal fun lapsedPollAsks(round: Int, rounds: Int, sinceLastAskMs: Long): Boolean =
    (round % LAPSED_POLL_EVERY_ROUNDS == 0 || round == rounds - 1) &&
        sinceLastAskMs >= LAPSED_MIN_ASK_SPACING_MS

// At most one explicit re-ask per this window unless forced.
internal const val RECONCILE_THROTTLE_MS = 5 * 60 * 1000L

/** Whether a tick may explicitly re-prompt sign-in. */
internal fun shouldReaskLapsed(
    reaskLapsed: Boolean,
    force: Boolean,
    sinceLastSyncMs: Long,
): Boolean = reaskLapsed && (force || sinceLastSyncMs >= RECONCILE_THROTTLE_MS)

// Max cached-token age accepted for reuse in a LAPSED reconcile.
internal const val LAPSED_TOKEN_REUSE_MS = 50 * 60 * 1000L

// Margin before the token's exp at which it is no longer reused.
internal const val TOKEN_EXPIRY_MARGIN_MS = 2 * 60 * 1000L

/** Whether a LAPSED reconcile may reuse a cached token (age + cached expiry). */
internal fun cachedTokenUsable(
    idToken: String,
    cachedAtMs: Long,
    nowMs: Long,
    maxAgeMs: Long,
): Boolean {
    // An age equal to maxAgeMs already rejects the token. A cachedAtMs later than nowMs gives a
    // negative age, which passes this check.
    if (nowMs - cachedAtMs >= maxAgeMs) return false
    // exp is in seconds and becomes millis here. For example, exp = 1 000 s allows reuse only
    // while nowMs < 1 000 000 − 120 000 ms.
    val expiresAt = idTokenExpiresAtMs(idToken)
    // Unparseable claims never invalidate on their own — the age bound already gated it.
    return expiresAt == null || nowMs < expiresAt - TOKEN_EXPIRY_MARGIN_MS
}

/**
 * The payload is read without checking the signature. Any split, decode or JSON failure yields
 * null.
 */
private fun idTokenClaims(idToken: String): org.json.JSONObject? = runCatching {
    val payload = idToken.split('.').getOrNull(1) ?: return@runCatching null
    // The URL-safe decoder accepts a payload without '=' padding.
    val json = java.util.Base64.getUrlDecoder().decode(payload).toString(Charsets.UTF_8)
    org.json.JSONObject(json)
}.getOrNull()

/** The `email` claim of a Google ID token (unverified reading). */
internal fun idTokenEmail(idToken: String): String? =
    idTokenClaims(idToken)?.optString("email")?.ifEmpty { null }

// Whether the token's email claim matches [expectedEmail] (case-insensitive); a null
// expectation always matches.
internal fun tokenMatchesAccount(idToken: String, expectedEmail: String?): Boolean =
    expectedEmail == null || idTokenEmail(idToken).equals(expectedEmail, ignoreCase = true)

/** Expiry of a Google ID token (`exp` claim) in epoch millis; null when unparseable. */
internal fun idTokenExpiresAtMs(idToken: String): Long? =
    idTokenClaims(idToken)?.optLong("exp", 0L)?.takeIf { it > 0 }?.let { it * 1000L }

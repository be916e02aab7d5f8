/*
 * Accepts a host rebind only with an active session, advanced use allowed and both tokens present.
 */
package com.pelrotia.service

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object ProjectionHostRebindAuthorization {
    fun accept(
        sessionActive: Boolean,
        advancedAllowed: Boolean,
        expectedToken: String?,
        actualToken: String?,
    ): Boolean {
        if (!sessionActive || !advancedAllowed || expectedToken == null || actualToken == null) return false
        // Tokens are compared as their UTF-8 bytes, so only equal strings match.
        return MessageDigest.isEqual(
            expectedToken.toByteArray(StandardCharsets.UTF_8),
            actualToken.toByteArray(StandardCharsets.UTF_8),
        )
    }
}

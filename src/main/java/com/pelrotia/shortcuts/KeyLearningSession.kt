/*
 * Pairs a learning nonce with the elapsed-time instant it expires.
 */
package com.pelrotia.shortcuts

data class KeyLearningSession(val nonce: String, val expiresAtElapsedMs: Long)

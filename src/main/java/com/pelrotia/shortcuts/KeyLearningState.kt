/*
 * Snapshot of learning: activity, nonce, expiry, captured key, rule presence, outcome.
 */
package com.pelrotia.shortcuts

data class KeyLearningState(
    val active: Boolean,
    val nonce: String?,
    val expiresAtElapsedMs: Long,
    val keyCode: Int?,
    val existingRule: Boolean,
    val result: KeyLearningResult,
)

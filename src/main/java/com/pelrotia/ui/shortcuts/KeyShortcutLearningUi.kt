/*
 * Immutable snapshot of key learning for the UI; the defaults describe an inactive session with no
 * key and a CANCELLED result.
 */
package com.pelrotia.ui.shortcuts

import com.pelrotia.shortcuts.KeyLearningResult

data class KeyShortcutLearningUi(
    val active: Boolean = false,
    val nonce: String? = null,
    val expiresAtElapsedMs: Long = 0L,
    val keyCode: Int? = null,
    val existingRule: Boolean = false,
    val result: KeyLearningResult = KeyLearningResult.CANCELLED,
)

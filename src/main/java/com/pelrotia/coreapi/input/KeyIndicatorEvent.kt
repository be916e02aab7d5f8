/*
 * Holds one key indicator event; it is valid only with a nonnegative key code and time.
 */
package com.pelrotia.coreapi.input

data class KeyIndicatorEvent(
    val keyCode: Int,
    val kind: KeyIndicatorEventKind,
    val eventTimeMs: Long,
) {
    val isValid: Boolean
        get() = keyCode >= 0 && eventTimeMs >= 0L
}

/*
 * Kinds of key indicator event with their integer wire values; unknown values decode to null.
 */
package com.pelrotia.coreapi.input

enum class KeyIndicatorEventKind(val wireValue: Int) {
    DOWN(1),
    UP(2),
    ROTARY_PULSE(3);

    companion object {
        @JvmStatic
        fun fromWire(value: Int): KeyIndicatorEventKind? =
            entries.firstOrNull { it.wireValue == value }
    }
}

package com.pelrotia.license

/** Crockford base32, 16 chars, no I/L/O/U. */
object CodeNormalize {
    const val LENGTH = 16
    /**
     * The 32 Crockford symbols; I, L, O and U are absent, so codes containing them fail
     * isPlausible.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Uppercase, drop dashes/whitespace. */
    fun normalize(raw: String): String =
        buildString {
            // Unlike sanitizeInput, this keeps invalid characters, so isPlausible can reject them
            // instead of silently dropping them.
            for (c in raw.uppercase()) {
                if (c != '-' && !c.isWhitespace()) append(c)
            }
        }

    /** Keystroke filter: uppercase, drop invalid chars, cap at [LENGTH]. */
    fun sanitizeInput(raw: String): String =
        raw.uppercase().filter { it in ALPHABET }.take(LENGTH)

    /** Format check only: 16 chars from the alphabet. */
    fun isPlausible(raw: String): Boolean {
        val s = normalize(raw)
        return s.length == LENGTH && s.all { it in ALPHABET }
    }
}

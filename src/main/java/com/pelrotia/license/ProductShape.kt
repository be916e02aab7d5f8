package com.pelrotia.license

/**
 * The product shape a [ProductMode] projects onto the mirror engine: whether the account is Full
 * and whether the mirror is enabled.
 */
data class ProductShape(
    val full: Boolean,
    val mirrorEnabled: Boolean,
) {
    /** The advanced core may load: Full entitlement AND mirror enabled. */
    val loadsAdvancedCore: Boolean get() = full && mirrorEnabled

    /** Compact, deterministic report text: `mode=<Full|Basic>; mirror=<enabled|disabled>`.
     *  [parse] reads such a line back into a ProductShape. */
    fun format(): String =
        "$REPORT_PREFIX${if (full) FULL else BASIC}; mirror=${if (mirrorEnabled) ENABLED else DISABLED}"

    companion object {
        /** Prefix of every report line written by [format]. */
        const val REPORT_PREFIX: String = "mode="
        /**
         * parse matches these words case-sensitively, so changing one changes both the written and
         * the accepted text.
         */
        private const val FULL: String = "Full"
        private const val BASIC = "Basic"
        private const val ENABLED = "enabled"
        private const val DISABLED = "disabled"

        /** The wording [format] emits; each segment is a maximal run stopped by whitespace or `;`. */
        private val WORDING: Regex = Regex("^${REPORT_PREFIX}([^;\\s]*); mirror=([^;\\s]*)(?:[;\\s]|\$)")

        /** Parses a [WORDING]-shaped line; null for anything else. */
        fun parse(text: String): ProductShape? {
            // Because find is anchored only at the start, trailing text after a `;`, whitespace or
            // the end still parses, e.g. "mode=Full; mirror=enabled; x".
            val m = WORDING.find(text) ?: return null
            // The regex accepts any segment, so unknown words like "full" or an empty segment are
            // rejected here with null.
            val full = when (m.groupValues[1]) {
                FULL -> true
                BASIC -> false
                else -> return null
            }
            val mirror = when (m.groupValues[2]) {
                ENABLED -> true
                DISABLED -> false
                else -> return null
            }
            return ProductShape(full = full, mirrorEnabled = mirror)
        }

        /** The projection; `when` is exhaustive over [ProductMode]. */
        fun of(mode: ProductMode, mirrorEnabled: Boolean): ProductShape = when (mode) {
            is ProductMode.Full -> ProductShape(full = true, mirrorEnabled = mirrorEnabled)
            is ProductMode.Basic -> ProductShape(full = false, mirrorEnabled = mirrorEnabled)
        }
    }
}

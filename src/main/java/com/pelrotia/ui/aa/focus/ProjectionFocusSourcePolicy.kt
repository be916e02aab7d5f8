/*
 * Picks the focus source. Without an active session the result is UNDECIDED, whatever
 * advancedAllowed is.
 */
package com.pelrotia.ui.aa.focus

internal fun projectionFocusSource(
    sessionActive: Boolean,
    advancedAllowed: Boolean,
): ProjectionFocusSource =
    when {
        !sessionActive -> ProjectionFocusSource.UNDECIDED
        advancedAllowed -> ProjectionFocusSource.ADVANCED_FACET
        else -> ProjectionFocusSource.BASIC_SHELL
    }

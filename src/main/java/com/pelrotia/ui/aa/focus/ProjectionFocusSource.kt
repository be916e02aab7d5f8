/*
 * The focus source in effect; UNDECIDED is both the starting value and the value after a reset.
 */
package com.pelrotia.ui.aa.focus

internal enum class ProjectionFocusSource {
    UNDECIDED,
    BASIC_SHELL,
    ADVANCED_FACET,
}

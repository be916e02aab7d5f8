/*
 * Input modes used during projection; only NAVIGATION asks for initial focus.
 */
package com.pelrotia.ui.aa

internal enum class ProjectionInputMode(val requestInitialFocus: Boolean) {
    TOUCH(requestInitialFocus = false),
    NAVIGATION(requestInitialFocus = true)
}

/*
 * Commands for the projection: show it, or run a key code, optionally requesting initial focus.
 */
package com.pelrotia.ui.aa

sealed interface ProjectionControlCommand {
    data object ShowProjection : ProjectionControlCommand
    data class Execute(val keyCode: Int, val requestInitialFocus: Boolean) : ProjectionControlCommand
}

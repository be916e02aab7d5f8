package com.pelrotia.coreapi.input

/**
 * Which [KeyShortcutAction] fires when the vehicle transitions into that
 * state. Either side may be absent, meaning "do nothing".
 */
data class DrivingStateRule(
    val onParked: KeyShortcutAction? = null,
    val onDriving: KeyShortcutAction? = null,
) {
    /**
     * A null side yields no effect, yet the router still commits the state.
     */
    fun actionFor(state: DrivingState): KeyShortcutAction? = when (state) {
        DrivingState.PARKED -> onParked
        DrivingState.DRIVING -> onDriving
        // Unreachable via the router, which never passes UNKNOWN through.
        DrivingState.UNKNOWN -> null
    }
}

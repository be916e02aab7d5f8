package com.pelrotia.coreapi.input

/**
 * What a single [DrivingStateRouter.onSignal] call asks its caller to do.
 */
sealed interface DrivingStateEffect {
    /** Run [action] for the newly committed [state]. */
    data class Run(val state: DrivingState, val action: KeyShortcutAction) : DrivingStateEffect

    /** Nothing to run. */
    data object None : DrivingStateEffect
}

package com.pelrotia.coreapi.input

/**
 * Pure routing of driving-state signals to [DrivingStateEffect]s.
 */
object DrivingStateRouter {

    /**
     * Handles one observation from the vehicle-state source, returning the
     * next machine and the effect to run.
     */
    fun onSignal(
        machine: DrivingStateMachine,
        signal: DrivingState,
        rule: DrivingStateRule,
    ): Pair<DrivingStateMachine, DrivingStateEffect> {
        // An UNKNOWN signal keeps the committed state and fires nothing.
        if (signal == DrivingState.UNKNOWN) return machine to DrivingStateEffect.None
        // This session's first observation: record it, but never fire.
        if (machine.committed == DrivingState.UNKNOWN) return DrivingStateMachine(signal) to DrivingStateEffect.None
        // Unchanged state: nothing to do.
        if (signal == machine.committed) return machine to DrivingStateEffect.None
        val next = DrivingStateMachine(signal)
        // The new state is committed even when the rule has no action for it. For example, with
        // PARKED committed and onDriving null, DRIVING commits and gives None.
        val action = rule.actionFor(signal) ?: return next to DrivingStateEffect.None
        return next to DrivingStateEffect.Run(signal, action)
    }

    /**
     * End of a session: the next session's first observation re-seeds
     * without firing.
     */
    fun onSessionEnd(machine: DrivingStateMachine): DrivingStateMachine =
        machine.copy(committed = DrivingState.UNKNOWN)
}

/** Whether a vehicle-state trigger may run this action. */
fun KeyShortcutAction.isVehicleStateAction(): Boolean = when (this) {
    is KeyShortcutAction.OpenApp,
    is KeyShortcutAction.BringAppToFront,
    is KeyShortcutAction.RunShell,
    KeyShortcutAction.OpenHome -> true
    // These return false, so decode rejects them as a driving-state action.
    KeyShortcutAction.OpenRecents,
    KeyShortcutAction.ProjectionBack,
    KeyShortcutAction.InheritDefault,
    KeyShortcutAction.AndroidAuto,
    KeyShortcutAction.Projection -> false
}

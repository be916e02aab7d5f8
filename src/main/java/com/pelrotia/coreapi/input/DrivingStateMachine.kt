package com.pelrotia.coreapi.input

/**
 * Holds the last driving state committed in the current session.
 */
data class DrivingStateMachine(
    val committed: DrivingState = DrivingState.UNKNOWN,
)

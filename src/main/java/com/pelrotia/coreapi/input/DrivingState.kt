package com.pelrotia.coreapi.input

/**
 * Driving state reported by the vehicle, plus an "unknown" marker for when
 * no state has been observed yet.
 */
enum class DrivingState {
    PARKED,
    DRIVING,
    /**
     * Signals of UNKNOWN are ignored by the router, so this is never committed.
     */
    UNKNOWN,
}

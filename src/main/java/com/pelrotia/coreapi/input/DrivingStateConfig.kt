package com.pelrotia.coreapi.input

/**
 * The persisted driving-state configuration: a versioned, revisioned
 * [DrivingStateRule].
 */
data class DrivingStateConfig(
    val schemaVersion: Int = SCHEMA_VERSION,
    val revision: Long = 0L,
    val rule: DrivingStateRule = DrivingStateRule(),
) {
    companion object {
        /**
         * Matches DrivingStateCodec.SCHEMA_VERSION, which decode checks against.
         */
        const val SCHEMA_VERSION = 1
    }
}

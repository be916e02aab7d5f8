package com.pelrotia.license

/** State of one projection session scope.
 *
 * [controlToken] is minted per session and cleared when the session ends.
 */
data class ProjectionSessionSnapshot(
    val epoch: Long,
    val active: Boolean,
    val advancedAllowed: Boolean,
    val controlToken: String? = null,
    /** Whether a car start was observed for this session. */
    val carStartObserved: Boolean = false,
) {
    companion object {
        /**
         * Epoch 0, so the first session begun from NONE gets epoch 1.
         */
        val NONE = ProjectionSessionSnapshot(0, false, false, null, false)
    }
}

package com.pelrotia.ui.aa

/** Snapshot of the published input mode and the generation it was recorded at. */
internal data class ProjectionInputSnapshot(
    val mode: ProjectionInputMode,
    val generation: Long,
    val session: Long = 0,
    val categoryEpoch: Long = 0
) {
    /**
     * Derived from mode, so it can never disagree with the recorded mode.
     */
    val requestInitialFocus: Boolean get() = mode.requestInitialFocus
}

package com.pelrotia.license

/** The snapshot an ensure request settles on, and whether it began a new session. */
data class EnsureProjectionSessionPlan(
    val snapshot: ProjectionSessionSnapshot,
    val begun: Boolean,
)

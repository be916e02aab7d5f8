package com.pelrotia.ui.aa

/** A task's id together with the package names of its top and base activities. */
data class ProjectionTaskSnapshot(
    val taskId: Int,
    val topPackage: String?,
    val basePackage: String?,
)

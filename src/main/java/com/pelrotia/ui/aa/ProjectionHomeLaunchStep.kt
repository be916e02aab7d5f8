/*
 * Steps returned by projectionHomeLaunchPlan, always ending with StartHomeRoot.
 */
package com.pelrotia.ui.aa

sealed interface ProjectionHomeLaunchStep {
    data class BringTaskToFront(val taskId: Int) : ProjectionHomeLaunchStep
    data object StartHomeRoot : ProjectionHomeLaunchStep
}

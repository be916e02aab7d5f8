/*
 * Immutable pair of an intent action and its launch flags, as built by projectionHomeLaunchSpec.
 */
package com.pelrotia.ui.aa

data class ProjectionActivityLaunchSpec(val action: String, val flags: Int)

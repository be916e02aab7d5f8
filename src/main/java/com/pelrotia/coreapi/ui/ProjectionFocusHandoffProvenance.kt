/*
 * Bundles the input session, category epoch and generation into one value compared field by field.
 */
package com.pelrotia.coreapi.ui

data class ProjectionFocusHandoffProvenance(
    val inputSession: Long,
    val categoryEpoch: Long,
    val generation: Long,
)

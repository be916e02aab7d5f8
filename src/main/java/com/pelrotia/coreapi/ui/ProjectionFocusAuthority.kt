/*
 * Holds a relay instance id and its generation, compared field by field as a data class.
 */
package com.pelrotia.coreapi.ui

data class ProjectionFocusAuthority(
    val relayInstanceId: Long,
    val relayGeneration: Long,
)

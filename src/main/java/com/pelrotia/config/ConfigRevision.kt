/*
 * Revision number and payload hash of a config; isFloor marks a baseline entry.
 */
package com.pelrotia.config

internal data class ConfigRevision(
    val revision: Long,
    val payloadSha256: String,
    val isFloor: Boolean = false,
)

package com.pelrotia.engine

/**
 * One process incarnation: the pid together with its start time from /proc/<pid>/stat, so a
 * recycled pid never reads as the same client.
 */
data class ClientIdentity(
    val pid: Int,
    val startTime: Long,
)

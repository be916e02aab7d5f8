/*
 * Possible outcomes of the projection certificate expiry check.
 */
package com.pelrotia.deploy

/**
 * EXPIRED includes expiry exactly at now; UNKNOWN means no expiry date was found.
 */
enum class AaCertState { VALID, EXPIRED, UNKNOWN }

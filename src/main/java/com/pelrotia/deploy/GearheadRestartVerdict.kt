/*
 * Outcome of a restart check: whether it restarted, plus a message.
 */
package com.pelrotia.deploy

data class GearheadRestartVerdict(val restarted: Boolean, val message: String)

package com.pelrotia.deploy

/** One observed gearhead call: the pid and the time it was recorded at. */
data class GearheadCall(val pid: Int, val atMs: Long)

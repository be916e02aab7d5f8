package com.pelrotia.ui.aa

/**
 * One virtual display flag bit and the first API level at which it is applied.
 */
data class ProjectionDisplayFlag(val bit: Int, val sinceSdk: Int, val name: String)

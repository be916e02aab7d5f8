package com.pelrotia.ui.aa

/** Startup and home targets for a projection launch; either may be null. */
internal data class ProjectionLaunchTargets(val startup: String?, val home: String?)

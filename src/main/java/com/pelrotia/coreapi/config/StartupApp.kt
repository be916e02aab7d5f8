package com.pelrotia.coreapi.config

/**
 * The package launched on the car display at startup.
 */
object StartupApp : StringCfg(
    key = "startup_package",
    default = "com.pelrotia.launcher",
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

package com.pelrotia.coreapi.config

/**
 * Package used as home while projection is running. Default null (unset).
 */
object HomeApp : StringCfg(
    key = "home_package",
    default = null,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

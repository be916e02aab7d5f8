package com.pelrotia.coreapi.config

/**
 * Keep-alive interval in seconds. Default 180.
 */
object KeepAliveSeconds : IntCfg(
    key = "keep_alive_seconds",
    default = 180,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

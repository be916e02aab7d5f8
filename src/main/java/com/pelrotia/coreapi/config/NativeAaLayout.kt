package com.pelrotia.coreapi.config

/**
 * Layout toggle for the AA projection route (default OFF).
 */
object NativeAaLayout : BoolCfg(
    key = "native_aa_layout",
    default = false,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

package com.pelrotia.coreapi.config

/**
 * Android display IME policy for the projection VirtualDisplay. Default 0.
 */
object DisplayImePolicy : IntCfg(
    key = "display_ime_policy",
    default = 0,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

package com.pelrotia.coreapi.config

/**
 * "Square corners" toggle (default OFF).
 */
object SquareCorners : BoolCfg(
    key = "square_corners",
    default = false,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

package com.pelrotia.coreapi.config

/**
 * Android logical DPI (density) for the car-side VirtualDisplay. Default 180.
 *
 * It is NOT the AA UI DPI — that's [AaUiDpi], a separate cfg row.
 */
object DisplayDpi : IntCfg(
    key = "display_dpi",
    default = 180,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

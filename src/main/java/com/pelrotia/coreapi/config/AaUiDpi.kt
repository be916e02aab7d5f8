package com.pelrotia.coreapi.config

/**
 * DPI for the AA UI layer, kept separate from [DisplayDpi].
 *
 * Default 0 means no explicit override; a non-zero value is used as the
 * logical dpi.
 */
object AaUiDpi : IntCfg(
    key = "aa_ui_dpi",
    default = 0,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

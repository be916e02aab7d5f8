package com.pelrotia.coreapi.config

/**
 * Shell command to run before the projection VirtualDisplay is created.
 * Default empty.
 */
object CreateVirtualDisplayBefore : StringCfg(
    key = "create_vd_before",
    default = null,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

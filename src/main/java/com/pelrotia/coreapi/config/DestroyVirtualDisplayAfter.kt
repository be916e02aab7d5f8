package com.pelrotia.coreapi.config

/**
 * Shell command to run after the projection VirtualDisplay is released.
 * Default empty. See [CreateVirtualDisplayBefore].
 */
object DestroyVirtualDisplayAfter : StringCfg(
    key = "destroy_vd_after",
    default = null,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

package com.pelrotia.coreapi.config

/**
 * Boolean master-mirror switch on the DE store (default: true). Written
 * together with its revision via [MirrorSwitchStateStore].
 */
object MirrorEnabled : BoolCfg(
    key = "mirror_enabled",
    default = true,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

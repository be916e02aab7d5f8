package com.pelrotia.coreapi.config

/**
 * Driving-state policy as JSON.
 */
object DrivingStateJson : StringCfg(
    key = "driving_state_json",
    default = "{\"schemaVersion\":1,\"revision\":0,\"rule\":{}}",
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)

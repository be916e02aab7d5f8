package com.pelrotia.telemetry.runtime

/** Runtime configuration of the telemetry runtime. */
class RuntimeConfig(
    val endpointUrl: String,
    val productKey: String,
    val appVersionName: String,
    val appVersionCode: Long,
    val processRole: String,
    val enforceStrictMode: Boolean,
)

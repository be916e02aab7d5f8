package com.pelrotia.telemetry.runtime

/** Per-process runtime environment. */
internal class RuntimeEnv(
    val appVersionName: String,
    val appVersionCode: Long,
    val processRole: String,
    val processInstanceId: String,
    val appSessionId: String,
    val bootSessionId: String?,
)

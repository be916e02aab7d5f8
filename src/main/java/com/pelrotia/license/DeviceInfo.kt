package com.pelrotia.license

/** 设备指纹、公钥、设备 profile 与可选的 aaVer */
data class DeviceInfo(
    val fp: String,
    val pubB64: String,
    val profile: DeviceProfile,
    val aaVer: String? = null
)

package com.pelrotia.config

/** AA 支持矩阵中的一行：major（如 "17.2"）、是否验证过、是否稳定版、下载直链 + sha256。 */
data class AaSupport(
    val major: String,
    val verified: Boolean,
    val stable: Boolean,
    val downloadUrl: String?,
    val sha256: String?,
)

package com.pelrotia.license

/**
 * 核心分发物指针:下载地址、版本、sha256 与最低 Core API 版本。
 */
data class CorePtr(
    val r2Url: String,
    val version: String,
    val sha256: String,
    val minCoreApi: Int = 0
)

package com.pelrotia.license

/**
 * 核心分发物:指针 + 包装后的核心密钥。
 */
data class CoreBundle(
    val corePtr: CorePtr,
    val coreKeyWrapped: String
)

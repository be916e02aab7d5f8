package com.pelrotia.config

/** 一条版本说明：versionCode + versionName + 更新内容（可空）。 */
data class ReleaseNote(
    val versionCode: Int,
    val versionName: String,
    val notes: String?,
)

@file:JvmName("RootEnvKt")

package com.pelrotia.deploy

/** 模块目录 active 判定：存在 且 启用（无 disable） 且 未标待删（无 remove） */
internal fun moduleEnabledTest(dir: String): String =
    "[ -d \"$dir\" ] && [ ! -f \"$dir/disable\" ] && [ ! -f \"$dir/remove\" ]"

/*
 * Lists the in-app navigation destinations as a sealed interface, so a `when` over Nav is
 * exhaustive only if it handles every object and class below.
 */
package com.pelrotia

import com.pelrotia.ui.home.CheckCard

// 应用内导航目标。
sealed interface Nav {
    // 账户
    data object Login : Nav
    data object AccountDetail : Nav
    data object CodeRedeem : Nav
    // 订阅 + 详情
    data object Subscription : Nav
    data class Detail(val card: CheckCard) : Nav
    data object UpdateDetail : Nav
    // 关于 / 意见反馈
    data object About : Nav
    data object Feedback : Nav
    data object Licenses : Nav
    // 软件迁移
    data object Transfer : Nav
    // 按键快捷命令
    data object KeyShortcuts : Nav
    /**
     * As a data class, two edits with the same keyCode (including both null) compare equal.
     */
    data class KeyShortcutEdit(val keyCode: Int? = null) : Nav
    // 日志
    data object Logs : Nav
}

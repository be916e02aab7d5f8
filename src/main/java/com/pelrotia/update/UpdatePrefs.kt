/*
 * Reads and writes, through KmConfig, the version code the user dismissed and the pending-reboot
 * flag used after an update.
 */
package com.pelrotia.update

import android.content.Context
import com.pelrotia.config.DismissedVersion
import com.pelrotia.config.KmConfig
import com.pelrotia.config.PendingPostUpdateReboot

/** 更新相关的本地状态记录（经 KmConfig 持久化）。 */
object UpdatePrefs {

    /** 已忽略的 APP 版本号。 */
    fun dismissedVersion(ctx: Context): Int = KmConfig.get(ctx, DismissedVersion)
    fun setDismissed(ctx: Context, versionCode: Int) = KmConfig.set(ctx, DismissedVersion, versionCode)

    /** 更新后待重启的标志：mark 设上，clear 清除；两者都同步写入。 */
    fun peekPendingReboot(ctx: Context): Boolean = KmConfig.get(ctx, PendingPostUpdateReboot)
    /**
     * Both flag writes use setBlocking, while setDismissed uses set. peekPendingReboot reads the
     * flag without changing it.
     */
    fun markPendingReboot(ctx: Context) = KmConfig.setBlocking(ctx, PendingPostUpdateReboot, true)
    fun clearPendingReboot(ctx: Context) = KmConfig.setBlocking(ctx, PendingPostUpdateReboot, false)
}

package com.pelrotia.engine.util

import android.app.ActivityManager
import android.app.ActivityTaskManager
import android.app.IActivityTaskManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.view.IWindowManager
import android.view.WindowManagerGlobal
import com.pelrotia.engine.MirrorService

/**
 * System services as seen from system_server, through [MirrorService.systemContext]. Inside
 * system_server the window manager binder is the local WindowManagerService itself, so its
 * fields (such as `mRoot`) can be read.
 */
object Instances {
    val iActivityTaskManager: IActivityTaskManager by lazy { ActivityTaskManager.getService() }

    val iWindowManager: IWindowManager by lazy {
        checkNotNull(WindowManagerGlobal.getWindowManagerService()) { "window manager service unavailable" }
    }

    val activityManager: ActivityManager by lazy {
        MirrorService.systemContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    val packageManager: PackageManager by lazy { MirrorService.systemContext.packageManager }

    val powerManager: PowerManager by lazy {
        MirrorService.systemContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    /** The same PowerManager, used for its hidden members (the per-display `newWakeLock`). */
    val powerManagerHidden: PowerManager get() = powerManager
}

package com.pelrotia.deploy

import android.content.Context

/** True when [packageName] is installed and has a launcher activity to start. */
fun isLaunchTargetAvailable(ctx: Context, packageName: String): Boolean =
    runCatching { ctx.packageManager.getLaunchIntentForPackage(packageName) != null }.getOrDefault(false)

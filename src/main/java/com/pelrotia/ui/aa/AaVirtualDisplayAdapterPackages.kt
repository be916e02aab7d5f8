/*
 * Keeps the projected display's launch target in step with package installs, removals and changes.
 * A package broadcast receiver passes each event to onLaunchTargetPackageChanged on the main
 * thread. That handler keeps only the launcher, startup-app and home-app packages and refreshes
 * the launch targets. When the targets changed, it re-evaluates the wallpaper; either way it
 * schedules ensureLaunchTargetShown 600 ms later. The stored receiver reference serves as the
 * registered flag, and unregisterLaunchTargetPackageReceiver clears it.
 */
package com.pelrotia.ui.aa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.Display
import androidx.core.content.ContextCompat
import com.pelrotia.coreapi.config.HomeApp
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.engine.MirrorService
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import com.pelrotia.engine.util.Instances
import com.pelrotia.runMain

/**
 * Launch-target package handling for AA-projected displays.
 */

private const val PACKAGE_SETTLE_MS = 600L

/**
 * Runs [PACKAGE_SETTLE_MS] after a launch-target package change: starts the startup app (or the
 * home app) only if the projection display is still alive and shows nothing.
 */
fun AaVirtualDisplayAdapter.ensureLaunchTargetShown(action: String, pkg: String) {
    // Any failure in the probe or the launch is only logged, so nothing escapes the delayed
    // main-thread callback.
    runCatching {
        if (
            !mDestroyed && mDisplayId != Display.INVALID_DISPLAY &&
            hasLaunchTarget && projectionDisplayIsEmpty()
        ) {
            log("KM_AaVirtualDisplayAdapter", "display $mDisplayId shows nothing after $action $pkg -> starting the launch target")
            if (mStartupApp != null) launchStartupApp() else launchHomeApp()
        }
    }.onFailure { e -> logw("KM_AaVirtualDisplayAdapter", "starting the launch target after $action $pkg failed", e) }
}

/**
 * Configured values are compared by their text before the first slash, so "pkg/.Activity" matches
 * pkg and a value with no slash is compared whole; a null config value never matches.
 */
private fun isLaunchTargetPackage(pkg: String): Boolean {
    val config = MirrorService.config
    return pkg == "com.pelrotia.launcher" ||
        StartupApp.get(config)?.substringBefore('/') == pkg ||
        HomeApp.get(config)?.substringBefore('/') == pkg
}

internal fun AaVirtualDisplayAdapter.onLaunchTargetPackageChanged(pkg: String, action: String) {
    if (mDestroyed || mDisplayId == Display.INVALID_DISPLAY) return
    if (!isLaunchTargetPackage(pkg)) return
    // The wallpaper is re-evaluated only when refreshLaunchTargets returns true; the delayed
    // emptiness check below is posted either way.
    if (refreshLaunchTargets("$action $pkg")) reevaluateWallpaperAtShownSize("$action $pkg")
    // Re-check the display after the package has settled and start the target if it is empty.
    mMainHandler.postDelayed({ ensureLaunchTargetShown(action, pkg) }, PACKAGE_SETTLE_MS)
}

/**
 * True only when the task manager lists no root tasks on mDisplayId.
 */
fun AaVirtualDisplayAdapter.projectionDisplayIsEmpty(): Boolean = runCatching {
    Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(mDisplayId).isEmpty()
}.getOrDefault(false) // can't probe reliably → leave the display alone

fun AaVirtualDisplayAdapter.registerLaunchTargetPackageReceiver() {
    // While a receiver is held, a second call does nothing, so each broadcast is handled only
    // once.
    if (mLaunchTargetPackageReceiver != null) return
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Package broadcasts carry a package: URI, and the package name is its scheme-specific
            // part; an intent without data is ignored.
            val pkg = intent.data?.schemeSpecificPart ?: return
            // Skip the removal that is part of a package replacement.
            if (
                intent.action == Intent.ACTION_PACKAGE_REMOVED &&
                intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            ) return
            val action = intent.action ?: return
            // Handling moves off the receiver thread through runMain before any adapter state is
            // read.
            runMain { onLaunchTargetPackageChanged(pkg, action) }
        }
    }
    val filter = IntentFilter().apply {
        addAction(Intent.ACTION_PACKAGE_ADDED)
        addAction(Intent.ACTION_PACKAGE_REMOVED)
        addAction(Intent.ACTION_PACKAGE_CHANGED)
        addDataScheme("package")
    }
    // On failure the field stays null, so a later call tries to register again.
    runCatching {
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }
        .onSuccess { mLaunchTargetPackageReceiver = receiver }
        .onFailure {
            logw("KM_AaVirtualDisplayAdapter", "launch-target package receiver not registered; installs reach the projection only on the next connection", it)
        }
}

fun AaVirtualDisplayAdapter.unregisterLaunchTargetPackageReceiver() {
    // Errors from unregistering are swallowed, and the field is cleared regardless, so a later
    // register starts fresh.
    mLaunchTargetPackageReceiver?.let { receiver ->
        runCatching { context.unregisterReceiver(receiver) }
        mLaunchTargetPackageReceiver = null
    }
}

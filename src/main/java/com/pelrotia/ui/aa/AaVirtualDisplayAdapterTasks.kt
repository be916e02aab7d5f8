package com.pelrotia.ui.aa

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.UserHandle
import android.view.Display
import com.github.kyuubiran.ezxhelper.utils.argTypes
import com.github.kyuubiran.ezxhelper.utils.args
import com.github.kyuubiran.ezxhelper.utils.invokeMethod
import com.github.kyuubiran.ezxhelper.utils.newInstance
import com.pelrotia.engine.util.Instances
import com.pelrotia.engine.log
import com.pelrotia.runMain
import java.lang.reflect.InvocationTargetException

/**
 * Bring the first task on the projection display whose top Activity belongs to [packageName] (and
 * [userId]) to the front; start the app if there is no such task.
 */
fun AaVirtualDisplayAdapter.bringAppToFront(packageName: String, userId: Int): Boolean {
    // -1 means there is no projection display, so nothing is done and false is returned.
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return false
    }
    // If the tasks can't be read, task is null and the app is started instead.
    val task = runCatching {
        Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(mDisplayId).firstOrNull { info ->
            info.topActivity?.packageName == packageName &&
                // Task infos without a readable userId field count only for user 0.
                runCatching { info.javaClass.getField("userId").getInt(info) == userId }.getOrDefault(userId == 0)
        }
    }.getOrNull()
    return if (task != null) moveTaskToFront(task.taskId) else startActivity(packageName, userId)
}

/**
 * Returns null both when no task has a top Activity and when the tasks can't be read.
 */
fun AaVirtualDisplayAdapter.currentProjectionTaskId(): Int? = try {
    Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(mDisplayId)
        .firstOrNull { it.topActivity != null }
        ?.taskId
} catch (_: Throwable) {
    null
}

fun AaVirtualDisplayAdapter.isProjectionTargetLaunchable(target: String): Boolean =
    resolveProjectionLaunchComponent(target) != null

private fun AaVirtualDisplayAdapter.isTaskOnDisplay(taskId: Int, displayId: Int): Boolean = try {
    Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(displayId).any { it.taskId == taskId }
} catch (_: Throwable) {
    false
}

/**
 * Bring the projection Home task to the front or restore its root Activity, following the Home
 * launch plan; if neither works, try the startup app or KM Launcher as a fallback.
 */
fun AaVirtualDisplayAdapter.launchHomeApp() {
    // Re-read the home/startup targets before deciding what to launch; if they changed, re-measure
    // the wallpaper.
    if (refreshLaunchTargets("home")) runMain { reevaluateWallpaperAtShownSize("home") }
    val homeApp = mHomeApp
    if (homeApp == null) {
        // No home app is set: log it so the state is visible in diagnostics.
        log("KM_AaVirtualDisplayAdapter",
            "launchHomeApp: nothing installed to open on display $mDisplayId (the wallpaper carries the KM Launcher hint)")
        return
    }
    var started = false
    var preservedRestoreTask = false
    for (step in projectionHomeLaunchPlan(
        cachedTaskId = mHomeAppTaskId,
        homePackage = homeApp,
        tasksOnProjection = projectionTaskSnapshots(),
    )) {
        when (step) {
            is ProjectionHomeLaunchStep.BringTaskToFront -> {
                // On success the task id is remembered as the Home task. On failure the stored id
                // is cleared only if it pointed at this task.
                if (moveTaskId(step.taskId, true)) {
                    mHomeAppTaskId = step.taskId
                    preservedRestoreTask = true
                    log("KM_AaVirtualDisplayAdapter",
                        "launchHomeApp: brought projection Home task ${step.taskId} to front on display $mDisplayId")
                    continue
                }
                if (mHomeAppTaskId == step.taskId) mHomeAppTaskId = null
            }
            // The Home root is always started as user 0.
            ProjectionHomeLaunchStep.StartHomeRoot -> if (startHomeRoot(homeApp, 0)) {
                log("KM_AaVirtualDisplayAdapter", "launchHomeApp: restored $homeApp root on display $mDisplayId")
                started = true
            }
        }
    }
    // Only a restored Home root ends here. Bringing the Home task to the front on its own still
    // goes on to the fallbacks below.
    if (started) {
        return
    }

    // Fallbacks are tried in order, startup app then KM Launcher, each started with the Home root
    // spec as user 0.
    if (launchProjectionFallback(homeApp, listOf(mStartupApp, KM_LAUNCHER_PACKAGE)) { startHomeRoot(it, 0) }) return
    // The Home task was brought to the front, but neither its root Activity nor a fallback could be
    // started.
    if (preservedRestoreTask) {
        log("KM_AaVirtualDisplayAdapter",
            "launchHomeApp: Home task is visible but its root Activity could not be restored and no fallback was available")
    }
}

private fun AaVirtualDisplayAdapter.launchProjectionFallback(
    failedTarget: String,
    candidates: List<String?>,
    launch: (String) -> Boolean = { startActivity(it, 0) },
): Boolean {
    // The candidates are copied, and each fallback that fails to launch is removed from the copy
    // (with any duplicates), so the next pass picks a different target. The caller's list is never
    // changed.
    val attempted = candidates.toMutableList()
    while (true) {
        val fallback = firstAvailableProjectionFallback(
            failedTarget = failedTarget,
            candidates = attempted,
            isLaunchable = this::isProjectionTargetLaunchable,
        ) ?: break
        log("KM_AaVirtualDisplayAdapter", "launch failed for $failedTarget; trying fallback=$fallback")
        if (launch(fallback)) return true
        attempted.removeAll { it == fallback }
    }
    log("KM_AaVirtualDisplayAdapter", "launch fallback unavailable after $failedTarget failed")
    return false
}

/** Re-open the startup app: refocus its task, or relaunch; fall back to Home or KM Launcher. */
fun AaVirtualDisplayAdapter.launchStartupApp() {
    if (refreshLaunchTargets("startup")) runMain { reevaluateWallpaperAtShownSize("startup") }
    val startupApp = mStartupApp ?: run {
        // No startup app yet: open Home if one is set, otherwise log.
        if (mHomeApp != null) launchHomeApp()
        else log("KM_AaVirtualDisplayAdapter",
            "launchStartupApp: nothing installed to open on display $mDisplayId (the wallpaper carries the KM Launcher hint)")
        return
    }
    // A stored task that can't be refocused is forgotten and the app is relaunched. With no stored
    // task, the app is launched directly.
    val refocused = mStartupAppTaskId?.let {
        if (moveTaskToFront(it)) true else { mStartupAppTaskId = null; startActivity(startupApp, 0) }
    } ?: startActivity(startupApp, 0)
    // Runs only when both the refocus and the relaunch returned false.
    if (!refocused) launchProjectionFallback(startupApp, listOf(mHomeApp, KM_LAUNCHER_PACKAGE))
}

/** Bring the second visible task to the front, skipping the Home app when more than two are visible. */
fun AaVirtualDisplayAdapter.moveSecondTaskToFront() {
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return
    }
    val taskInfoList =
        Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(mDisplayId).filter {
            it.topActivity != null
        }
    if (taskInfoList.size < 2) {
        return
    }
    // With exactly two tasks the second is taken. With three or more, a Home app in second place
    // is skipped and the third is taken instead.
    val taskIdToMove =
        if (taskInfoList.size == 2) {
            taskInfoList[1].taskId
        } else if (taskInfoList[1].topActivity?.packageName == mHomeApp) {
            taskInfoList[2].taskId
        } else {
            taskInfoList[1].taskId
        }
    moveTaskToFront(taskIdToMove)
}

/** Move a task onto the projection display (or the default display) if needed, then bring it to the front. */
fun AaVirtualDisplayAdapter.moveTaskId(taskId: Int, isVirtualDisplay: Boolean): Boolean {
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return false
    }
    val displayId = if (isVirtualDisplay) mDisplayId else Display.DEFAULT_DISPLAY
    // The task is moved only when it is not already on the target display. A failed move is
    // logged, and bringing the task to the front is still tried.
    if (!isTaskOnDisplay(taskId, displayId)) {
        try {
            Instances.iActivityTaskManager.moveRootTaskToDisplay(taskId, displayId)
        } catch (t: Throwable) {
            log("KM_AaVirtualDisplayAdapter", "moveTaskId error:", t)
        }
    }
    return try {
        moveTaskToFront(taskId)
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "moveTaskId error:", t)
        false
    }
}

fun AaVirtualDisplayAdapter.moveTaskToFront(taskId: Int): Boolean {
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return false
    }
    return try {
        Instances.activityManager.moveTaskToFront(taskId, 0)
        true
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "moveTaskToFront error:", t)
        false
    }
}

/**
 * If the tasks can't be read, an empty list is returned, so the plan is built as if the display
 * had no tasks.
 */
private fun AaVirtualDisplayAdapter.projectionTaskSnapshots(): List<ProjectionTaskSnapshot> = runCatching {
    Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(mDisplayId).map { task ->
        ProjectionTaskSnapshot(
            taskId = task.taskId,
            topPackage = task.topActivity?.packageName,
            basePackage = task.baseActivity?.packageName,
        )
    }
}.getOrElse { throwable ->
    log("KM_AaVirtualDisplayAdapter",
        "launchHomeApp: could not read live tasks on display $mDisplayId; starting Home root directly", throwable)
    emptyList()
}

/**
 * Re-launch the projection Home only when no task on the display has the Home app on top. The tasks
 * are re-read here, and launchHomeApp brings a Home that is underneath other apps to the front.
 */
fun AaVirtualDisplayAdapter.relaunchHomeIfAbsent() {
    if (mDisplayId == Display.INVALID_DISPLAY) return
    // Refresh launch targets first, then decide whether to touch Home, so a change to no Home stops
    // the relaunch.
    if (refreshLaunchTargets("task-removed")) runMain { reevaluateWallpaperAtShownSize("task-removed") }
    if (mHomeApp == null) return // no home app set
    // If the tasks can't be read, Home counts as absent and launchHomeApp runs.
    val homeOnScreen = runCatching {
        Instances.iActivityTaskManager.getAllRootTaskInfosOnDisplay(mDisplayId)
            .any { it.topActivity?.packageName == mHomeApp }
    }.getOrDefault(false)
    if (homeOnScreen) {
        log("KM_AaVirtualDisplayAdapter", "onTaskRemoved relaunch skipped: launcher already on display $mDisplayId")
        return
    }
    launchHomeApp() // brings Home to front if it is below other apps, relaunches it if gone
}

fun AaVirtualDisplayAdapter.removeTask(taskId: Int): Boolean {
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return false
    }
    return try {
        Instances.iActivityTaskManager.removeTask(taskId)
        true
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "removeTask error:", t)
        false
    }
}

/**
 * Resolve a launch target: "package/class" names an explicit Activity, KM Launcher prefers its
 * projection Home Activity, anything else uses the package's launch intent.
 */
fun resolveProjectionLaunchComponent(pm: PackageManager, target: String): ComponentName? {
    if (target.contains("/")) {
        val component = runCatching {
            // With limit 2 everything after the first "/" is the class: "a.b/.Main/x" gives
            // package "a.b" and class ".Main/x". createRelative prefixes a class that starts with
            // "." with the package, so "a.b/.Main" becomes a.b/a.b.Main.
            val parts = target.split("/", limit = 2)
            if (parts.size != 2) return null
            ComponentName.createRelative(parts[0], parts[1])
        }.getOrNull()
        // An explicit component is returned only if PackageManager resolves it to an Activity.
        return if (component != null && pm.resolveActivity(Intent().setComponent(component), 0) != null) component else null
    }
    // KM Launcher's projection Home Activity wins when it resolves; otherwise its normal launch
    // intent is used.
    if (target == KM_LAUNCHER_PACKAGE) {
        val component = ComponentName(target, KM_PROJECTION_HOME_ACTIVITY_CLASS)
        if (pm.resolveActivity(Intent().setComponent(component), 0) != null) {
            return component
        }
        return pm.getLaunchIntentForPackage(target)?.component
    }
    return pm.getLaunchIntentForPackage(target)?.component
}

fun AaVirtualDisplayAdapter.resolveProjectionLaunchComponent(target: String): ComponentName? =
    resolveProjectionLaunchComponent(Instances.packageManager, target)

fun AaVirtualDisplayAdapter.scheduleProjectionPreviewCapture(taskId: Int, delayMs: Long) {
    // The display id is captured now, so a capture is dropped if the projection display changed or
    // was torn down before the delay or the capture finished.
    val displayId = mDisplayId
    mMainHandler.postDelayed({
        if (!shouldKeepProjectionPreview(taskId, currentProjectionTaskId(), displayId, mDisplayId, mRecentsShowing, mDestroyed)) {
            return@postDelayed
        }
        mRecentPreviewCache.captureAsync(displayId) { bitmap ->
            if (bitmap == null) {
                return@captureAsync
            }
            // The capture completes asynchronously; re-check the current projection task and state
            // before caching it.
            if (shouldKeepProjectionPreview(taskId, currentProjectionTaskId(), displayId, mDisplayId, mRecentsShowing, mDestroyed)) {
                mRecentPreviewCache.put(taskId, bitmap)
            }
        }
    }, delayMs)
}

/**
 * Starts the resolved component in a new task with ACTION_VIEW.
 */
fun AaVirtualDisplayAdapter.startActivity(packageName: String, userId: Int): Boolean =
    startResolvedActivity(packageName, userId, ProjectionActivityLaunchSpec(
        action = Intent.ACTION_VIEW,
        flags = Intent.FLAG_ACTIVITY_NEW_TASK,
    ))

private fun AaVirtualDisplayAdapter.startHomeRoot(
    packageName: String,
    userId: Int,
): Boolean = startResolvedActivity(packageName, userId, projectionHomeLaunchSpec())

private fun AaVirtualDisplayAdapter.startResolvedActivity(
    packageName: String,
    userId: Int,
    spec: ProjectionActivityLaunchSpec,
): Boolean {
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return false
    }
    val component = resolveProjectionLaunchComponent(packageName) ?: return false
    try {
        // startActivityAsUser is called by reflection with an explicit UserHandle built from
        // userId. The target display is set both in the ActivityOptions and as a "displayId"
        // extra.
        context.invokeMethod("startActivityAsUser", args(Intent().apply {
            setComponent(component)
            setPackage(component.packageName)
            action = spec.action
            putExtra("displayId", mDisplayId)
            flags = spec.flags
        }, ActivityOptions.makeBasic().apply {
            setLaunchDisplayId(mDisplayId)
            invokeMethod("setCallerDisplayId", args(mDisplayId), argTypes(Int::class.javaPrimitiveType!!))
        }.toBundle(), UserHandle::class.java.newInstance(args(userId), argTypes(Int::class.javaPrimitiveType!!))),
            argTypes(Intent::class.java, Bundle::class.java, UserHandle::class.java))
        log("KM_AaVirtualDisplayAdapter",
            "started ${component.flattenToShortString()} on projection display $mDisplayId")
        return true
    } catch (t: Throwable) {
        // Reflection wraps the callee's exception, so it is unwrapped before checking for
        // IllegalArgumentException. That case is logged without a stack trace; every failure
        // returns false.
        val cause = (t as? InvocationTargetException)?.targetException ?: t
        if (cause is IllegalArgumentException) {
            log("KM_AaVirtualDisplayAdapter",
                "startActivity: launcher reparent blocked on A12L (orphan task, self-recovers): ${cause.message}")
        } else {
            log("KM_AaVirtualDisplayAdapter", "startActivity error:", t)
        }
        return false
    }
}

fun AaVirtualDisplayAdapter.startTaskId(taskId: Int?, packageName: String, userId: Int): Boolean {
    if (mDisplayId == Display.INVALID_DISPLAY) {
        return false
    }
    if (taskId == null) {
        return startActivity(packageName, userId)
    }
    // startActivity is tried when moveTaskId returns false or throws.
    return try {
        moveTaskId(taskId, true) || startActivity(packageName, userId)
    } catch (t: Throwable) {
        log("KM_AaVirtualDisplayAdapter", "startTaskId error:", t)
        return startActivity(packageName, userId)
    }
}

/** Launch the projection Home app. */
fun AaVirtualDisplayAdapter.startLauncher() = launchHomeApp()

private const val KM_LAUNCHER_PACKAGE = "com.pelrotia.launcher"
private const val KM_PROJECTION_HOME_ACTIVITY_CLASS = "com.pelrotia.launcher.ProjectionHomeActivity"

/*
 * Runs inside system_server and sets up three things. The first is an after-hook on
 * ActivityTaskSupervisor.isCallerAllowedToLaunchOnDisplay that turns a false answer into true for
 * MirrorService.displayId. The second is a daemon thread that polls the activity service until it
 * reports ready, then calls MirrorService.systemReady(). The third is ProjectionDisplayGroup,
 * which resolves its reflection anchors once under hookLock. Once armed, it hooks
 * updateLogicalDisplaysLocked to rename display groups as DisplayGroupPolicy decides. After a
 * successful claim it unhooks itself from another thread. init starts the broker publisher and the
 * watchdog before installing the launch hook.
 */
package com.pelrotia.engine.hook

import android.content.pm.ActivityInfo
import android.os.Build
import android.util.SparseArray
import com.github.kyuubiran.ezxhelper.utils.findMethod
import com.github.kyuubiran.ezxhelper.utils.getObjectAs
import com.github.kyuubiran.ezxhelper.utils.hookAfter
import com.github.kyuubiran.ezxhelper.utils.hookBefore
import com.github.kyuubiran.ezxhelper.utils.loadClass
import com.pelrotia.engine.DisplayGroupPolicy
import com.pelrotia.engine.MirrorBrokerPublisher
import com.pelrotia.engine.MirrorService
import com.pelrotia.engine.log
import com.pelrotia.engine.loge
import com.pelrotia.engine.logw
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlin.jvm.internal.Ref

object AndroidHook : BaseHook() {
    override val tagName: String = "KM_AndroidHook"

    /**
     * Matches on the name and the exact parameter list (int, int, int, ActivityInfo), so other
     * methods with this name are never selected.
     */
    fun isLaunchOnDisplayMethod(method: Method): Boolean =
        method.name == "isCallerAllowedToLaunchOnDisplay" &&
                method.parameterCount == 4 &&
                method.parameterTypes[0] == Int::class.javaPrimitiveType &&
                method.parameterTypes[1] == Int::class.javaPrimitiveType &&
                method.parameterTypes[2] == Int::class.javaPrimitiveType &&
                method.parameterTypes[3] == ActivityInfo::class.java

    /**
     * Reflectively asks ServiceManager for the "activity" service. Any exception becomes null, so
     * the watchdog simply tries again on its next poll.
     */
    private fun activityManagerFromServiceManager(): Any? = runCatching {
        Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "activity")
    }.getOrNull()

    /**
     * args[2] is the third int parameter, compared here against the mirror display id. Only a
     * false result for that display is overturned; true results and other displays pass through
     * unchanged.
     */
    fun allowCallerOnDisplayResult(param: XC_MethodHook.MethodHookParam) {
        if (!(param.result as Boolean) && param.args[2] == MirrorService.displayId) {
            param.result = true
            log(tagName, "hook isCallerAllowedToLaunchOnDisplay success")
        }
    }

    /**
     * The two refs carry the service and its isSystemReady method across poll iterations. The
     * first lambda is the readiness predicate; the trailing lambda only logs a warning. If
     * MirrorService.systemReady() throws, the error is logged and not rethrown, so the thread ends
     * normally.
     */
    fun runSystemReadyWatchdog(
        serviceRef: Ref.ObjectRef<Any?>,
        isSystemReadyRef: Ref.ObjectRef<Method?>
    ) {
        waitUntilSystemReady({
            // The service and method are looked up together, and only while no service has been
            // found. Once found, both stay cached for later polls. isSystemReadyRef can remain
            // null, which leaves only the field fallback below.
            if (serviceRef.element == null) {
                serviceRef.element = activityManagerFromServiceManager()
                isSystemReadyRef.element = serviceRef.element?.let(::resolveIsSystemReady)
            }
            // No service yet counts as not ready, and polling continues.
            val service = serviceRef.element ?: return@waitUntilSystemReady false
            isSystemReadyRef.element?.let { method ->
                (runCatching { method.invoke(service) as? Boolean }.getOrNull())?.let { return@waitUntilSystemReady it }
            }
            // Fallback when the method is absent or does not yield a Boolean. A missing field, a
            // read failure or false all count as not ready.
            runCatching { service.getObjectAs<Boolean>("mSystemReady") }.getOrNull() == true
        }) {
            logw(tagName, "systemReady still pending after ~60s; continuing to wait")
        }
        try {
            MirrorService.systemReady()
        } catch (t: Throwable) {
            loge(tagName, "MirrorService.systemReady() failed", t)
        }
        log(tagName, "system ready (watchdog poll)")
    }

    /**
     * getMethod sees only public methods, including inherited ones; null when there is none.
     */
    private fun resolveIsSystemReady(ams: Any): Method? =
        runCatching { ams.javaClass.getMethod("isSystemReady") }.getOrNull()

    /**
     * Each call gets fresh refs. The thread is a daemon, so it never keeps the process alive.
     */
    private fun startSystemReadyWatchdog() {
        val serviceRef = Ref.ObjectRef<Any?>()
        val isSystemReadyRef = Ref.ObjectRef<Method?>()
        Thread { runSystemReadyWatchdog(serviceRef, isSystemReadyRef) }.apply {
            name = "km-systemready-watchdog"
            isDaemon = true
            start()
        }
    }

    override fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        log(tagName, "xposed init")
        MirrorBrokerPublisher.start()
        startSystemReadyWatchdog()
        val isCallerAllowedToLaunchOnDisplay = findMethod("com.android.server.wm.ActivityTaskSupervisor") { isLaunchOnDisplayMethod(this) }
        isCallerAllowedToLaunchOnDisplay.hookAfter(::allowCallerOnDisplayResult)
    }

    /**
     * Hooks `LogicalDisplayMapper.updateLogicalDisplaysLocked()` in system_server to move the
     * projection display into its own display group. All framework access goes through reflection;
     * when an anchor cannot be resolved the hook is not installed.
     */
    object ProjectionDisplayGroup {
        private const val CLS_LOGICAL_DISPLAY_MAPPER =
            "com.android.server.display.LogicalDisplayMapper"
        private const val CLS_LOGICAL_DISPLAY = "com.android.server.display.LogicalDisplay"
        private const val CLS_DISPLAY_DEVICE = "com.android.server.display.DisplayDevice"

        /** The resolved reflection anchors; resolved and cached together, once. */
        class Anchors(
            val updateLogicalDisplays: Method,
            val logicalDisplays: Field,
            val groupName: Field,
            val primaryDevice: Field,
            val getDeviceInfo: Method,
        )

        private val hookLock = Any()
        private var anchors: Anchors? = null
        private var anchorsResolved = false
        private var unhook: XC_MethodHook.Unhook? = null
        private var deviceNameField: Field? = null

        /** Name of the display device whose group was claimed, or null. */
        @Volatile
        private var claimedFor: String? = null

        /** All five anchors, or null when any is missing — caching the miss logs it once, not per arm. */
        private fun anchorsLocked(): Anchors? {
            // The flag is set before any lookup, so every later call returns the cached result,
            // including a cached null; a miss is never retried.
            if (anchorsResolved) return anchors
            anchorsResolved = true
            val failures = mutableListOf<String>()
            // Records the label and exception class of each failing lookup and returns null. This
            // lets all five lookups run, and all misses are reported in one warning.
            fun <T> resolveAnchor(label: String, build: () -> T?): T? =
                runCatching(build)
                    .onFailure { failures += "$label [${it.javaClass.simpleName}]" }
                    .getOrNull()
            val updateLogicalDisplays = resolveAnchor(
                "LogicalDisplayMapper.updateLogicalDisplaysLocked(deepest overload)",
                ::findUpdateLogicalDisplaysMethod,
            )
            val logicalDisplays =
                resolveAnchor("LogicalDisplayMapper.mLogicalDisplays", ::getLogicalDisplaysField)
            val groupName =
                resolveAnchor("LogicalDisplay.mDisplayGroupName", ::getDisplayGroupNameField)
            val primaryDevice =
                resolveAnchor(
                    "LogicalDisplay.mPrimaryDisplayDevice",
                    ::getPrimaryDisplayDeviceField,
                )
            val getDeviceInfo = resolveAnchor(
                "DisplayDevice.getDisplayDeviceInfoLocked()",
                ::findDisplayDeviceInfoMethod,
            )
            // For example, if only mDisplayGroupName is missing, failures holds one entry such as
            // "LogicalDisplay.mDisplayGroupName [NoSuchFieldException]" and the result is null.
            val resolved = if (updateLogicalDisplays != null && logicalDisplays != null &&
                groupName != null && primaryDevice != null && getDeviceInfo != null
            ) {
                Anchors(updateLogicalDisplays, logicalDisplays, groupName, primaryDevice, getDeviceInfo)
            } else {
                logw(
                    tagName,
                    "display-group anchors unresolved on Android ${Build.VERSION.SDK_INT}: " +
                            "${failures.joinToString("; ")} -> falling back to " +
                            "VIRTUAL_DISPLAY_FLAG_OWN_DISPLAY_GROUP alone",
                )
                null
            }
            anchors = resolved
            return resolved
        }

        /**
         * Runs before `updateLogicalDisplaysLocked`. Failures are logged and not thrown; once a group
         * was claimed the hook is removed from a separate thread.
         */
        private fun onUpdate(anchors: Anchors, param: XC_MethodHook.MethodHookParam) {
            // Without a mapper instance there is nothing to read, so the callback returns without
            // claiming.
            val mapper = param.thisObject ?: run {
                logw(
                    tagName,
                    "display-group callback got no LogicalDisplayMapper instance " +
                            "-> projection display stays in the phone's power group",
                )
                return
            }
            val raw =
                runCatching { anchors.logicalDisplays.get(mapper) }.getOrNull() as? SparseArray<*> ?: run {
                logw(
                    tagName,
                    "LogicalDisplayMapper.mLogicalDisplays is not a readable SparseArray on this build " +
                            "-> projection display stays in the phone's power group",
                )
                return
            }
            var claimed = false
            // Each display is handled in its own try block, so one unreadable entry does not stop
            // the others from being checked.
            for (index in 0 until raw.size()) {
                try {
                    val logicalDisplay = raw.valueAt(index) ?: continue
                    val current = anchors.groupName.get(logicalDisplay) as? String
                    val device = anchors.primaryDevice.get(logicalDisplay) ?: continue
                    val info = anchors.getDeviceInfo.invoke(device) ?: continue
                    val deviceName = deviceNameOf(info)
                    // The policy decides from the device name together with the current group
                    // name. A null group name from groupNameFor also skips the display.
                    if (!DisplayGroupPolicy.shouldClaimGroup(deviceName, current)) continue
                    val desired = DisplayGroupPolicy.groupNameFor(deviceName) ?: continue
                    // This is a before-hook, so the new name is in place before the body of
                    // updateLogicalDisplaysLocked runs.
                    anchors.groupName.set(logicalDisplay, desired)
                    // If several displays are claimed in one pass, claimedFor ends up as the last
                    // one.
                    claimedFor = deviceName
                    claimed = true
                    log(
                        tagName,
                        "claimed display group '$desired' for $deviceName -> projection gets its own " +
                                "power group (survives phone screen off)",
                    )
                } catch (t: Throwable) {
                    logw(
                        tagName,
                        "could not read display $index while claiming a display group; " +
                                "continuing with the rest",
                        t,
                    )
                }
            }
            // disarm takes hookLock on its own daemon thread, so this callback never waits on that
            // lock.
            if (claimed) {
                // Unhook outside of the hook callback.
                Thread { disarm() }.apply {
                    name = "km-displaygroup-unhook"
                    isDaemon = true
                }.start()
            }
        }

        /** True once the anchors were resolved and all five were found. */
        fun anchorsAvailable(): Boolean =
            synchronized(hookLock) { anchorsResolved && anchors != null }

        /** Installs the `updateLogicalDisplaysLocked` hook unless it is already installed. */
        fun arm() = synchronized(hookLock) {
            // Arming is idempotent: while a hook is installed, a second call changes nothing,
            // claimedFor included.
            if (unhook != null) return@synchronized
            // With unresolved anchors no hook is installed and unhook stays null.
            val anchors = anchorsLocked() ?: return@synchronized
            // Resets claimedFor so claimedDisplay() reports only claims made since this arm.
            claimedFor = null
            // On failure unhook stays null, so a later arm() tries again.
            unhook = runCatching {
                anchors.updateLogicalDisplays.hookBefore { param -> onUpdate(anchors, param) }
            }.onFailure {
                logw(
                    tagName,
                    "could not arm the display-group claim -> projection display stays in " +
                            "the phone's power group",
                    it,
                )
            }.getOrNull()
        }

        fun claimedDisplay(): String? = synchronized(hookLock) { claimedFor }

        /** Removes the hook; the handle is kept when unhooking fails. */
        fun disarm() = synchronized(hookLock) {
            // Does nothing when not armed. After a successful unhook, arm() can install the hook
            // again.
            unhook?.let { hook ->
                runCatching { hook.unhook() }
                    .onSuccess { unhook = null }
                    .onFailure {
                        logw(
                            tagName,
                            "could not disarm the display-group claim -> Pine trampoline stays on " +
                                    "updateLogicalDisplaysLocked; retaining handle for retry",
                            it,
                        )
                    }
            }
        }

        /**
         * DisplayGroupPolicy chooses among every declared method of the mapper. A null choice
         * becomes NoSuchMethodException, which resolveAnchor records as a miss.
         */
        internal fun findUpdateLogicalDisplaysMethod(): Method =
            DisplayGroupPolicy.pickDisplayUpdateAnchor(
                loadClass(CLS_LOGICAL_DISPLAY_MAPPER).declaredMethods,
            )?.apply { isAccessible = true } ?: throw NoSuchMethodException("updateLogicalDisplaysLocked")

        internal fun getLogicalDisplaysField(): Field =
            fieldOf(CLS_LOGICAL_DISPLAY_MAPPER, "mLogicalDisplays")

        internal fun getDisplayGroupNameField(): Field =
            fieldOf(CLS_LOGICAL_DISPLAY, "mDisplayGroupName")

        internal fun getPrimaryDisplayDeviceField(): Field =
            fieldOf(CLS_LOGICAL_DISPLAY, "mPrimaryDisplayDevice")

        internal fun findDisplayDeviceInfoMethod(): Method = findMethod(CLS_DISPLAY_DEVICE) {
            name == "getDisplayDeviceInfoLocked" && parameterCount == 0
        }

        /**
         * getDeclaredField looks only at the named class, not its superclasses. It throws
         * NoSuchFieldException when the field is absent.
         */
        private fun fieldOf(className: String, name: String): Field =
            loadClass(className).getDeclaredField(name).apply { isAccessible = true }

        // Reads DisplayDeviceInfo.name; the field is looked up once and cached.
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        private fun deviceNameOf(info: Any): String? {
            // The cache has no key, so the field found on the first info's class is reused for
            // every later info. A non-String value yields null.
            val field = deviceNameField ?: info.javaClass.getDeclaredField("name").also {
                it.isAccessible = true
                deviceNameField = it
            }
            return field.get(info) as? String
        }
    }
}

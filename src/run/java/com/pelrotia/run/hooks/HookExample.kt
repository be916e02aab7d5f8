/*
 * Stands in for the Xposed framework under Robolectric so the module's hooks can be exercised
 * without a device. HookHost loads the module's entry class named in its own assets, hands it the
 * system_server and the car app's :car process in turn, and after each load prints only the hooks
 * that load added. It then calls the hooked methods through XposedBridge as each host would, with
 * receivers built here (a bare ActivityTaskSupervisor from SystemServer, an Application, a
 * UiModeManager). After each call it prints the session gate's state. The order matters, because
 * each hook lookup by name needs the load that installed it to have run first.
 */
package com.pelrotia.run.hooks

import android.app.Application
import android.app.Instrumentation
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.ControlBroadcastAuth
import com.pelrotia.coreapi.version.PaidFeatureAccess
import com.pelrotia.feedback.FeedbackIssueBody
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Member
import kotlin.system.exitProcess

/**
 * Does the Xposed framework's part, under Robolectric: reads assets/xposed_init, loads the
 * module's entry class, hands it the LoadPackageParam of system_server ("android") and of the
 * car-projection app's :car process, then plays the hosts' calls through the hooked methods
 * (a launch on a display in system_server; the car app's Application start and its car
 * projection request) and prints the hooks installed, the product shape the car app reported with
 * whether the advanced core loaded, and what the session gate decided.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HookHost {
    /**
     * Members already printed; printNewHooks relies on add returning false for these.
     */
    private val shown = mutableSetOf<Member>()

    @Test
    fun run() {
        // Sends the module's log lines to stdout, where they appear between this example's own
        // results.
        ShadowLog.stream = System.out
        val module = ApplicationProvider.getApplicationContext<Application>()
        // The first non-empty line of xposed_init that is not a '#' comment; first() throws if
        // there is none.
        val entryClass = module.assets.open("xposed_init").bufferedReader().readLines()
            .map { it.trim() }.first { it.isNotEmpty() && !it.startsWith("#") }
        val entry = Class.forName(entryClass, true, module.classLoader)
            .getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        println("xposed_init: $entryClass")

        // system_server
        entry.handleLoadPackage(param("android", "android", module.classLoader))
        printNewHooks("android")
        // Looked up by name after the "android" load, so first() throws if that load installed no
        // such hook.
        val launch = XposedBridge.hookedMethods().first { it.name == "isCallerAllowedToLaunchOnDisplay" }
        val supervisor = SystemServer.activityTaskSupervisor(module.classLoader)
        // Runs the hook chain with the bare supervisor as receiver; its hierarchy has no children,
        // so display 7 cannot match a projection display.
        val allowed = XposedBridge.handleHookedMethod(launch, supervisor, arrayOf(4242, 10123, 7, ActivityInfo()))
        println("system_server: app launch on display 7 (no projection display) -> allowed=$allowed")

        // the car-projection app's :car process
        val car = "com.google.android.projection.gearhead"
        // Same package loaded as a different process name; printNewHooks then lists only hooks
        // added by this call.
        entry.handleLoadPackage(param(car, "$car:car", module.classLoader))
        printNewHooks("$car:car (process start)")
        // ActivityThread's part: the car app's Application, attached and then created.
        val carApp = Application()
        // Attaching before onCreate gives carApp its base context, which getSystemService below
        // needs.
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(carApp, module.baseContext)
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        // Goes through the hooked dispatch so the module's hooks see the Application start; idle()
        // then runs what they posted to the main looper.
        XposedBridge.handleHookedMethod(onCreate, Instrumentation(), arrayOf(carApp))
        idle()
        printNewHooks("$car:car (Application created)")
        gate("after the car app started")
        // last() throws unless the module logged a shape report while the app started.
        val shape = ShadowLog.getLogsForTag(FeedbackIssueBody.SHAPE_REPORT_TAG).last().msg
        // The latest failure-like core loader message; when there is none, the line reports the
        // core as loaded.
        val miss = ShadowLog.getLogsForTag("KM_CoreLoader").lastOrNull { it.msg.startsWith("core NOT") || it.msg.startsWith("core load FAILED") }
        println("car app product shape: $shape -> advanced core ${miss?.let { "not loaded (${it.msg})" } ?: "loaded"}")

        // The car connects: the car app requests car projection (it holds the permission).
        shadowOf(module).grantPermissions("android.permission.TOGGLE_AUTOMOTIVE_PROJECTION")
        val ui = carApp.getSystemService(UiModeManager::class.java)!!
        val request = XposedBridge.hookedMethods().first { it.name == "requestProjection" }
        val granted = XposedBridge.handleHookedMethod(request, ui, arrayOf(UiModeManager.PROJECTION_TYPE_AUTOMOTIVE))
        idle()
        println("car projection requested -> granted=$granted")
        gate("car projection session")
        // Released through the hook too, so the final gate shows the state after the session ends.
        val release = XposedBridge.hookedMethods().first { it.name == "releaseProjection" }
        XposedBridge.handleHookedMethod(release, ui, arrayOf(UiModeManager.PROJECTION_TYPE_AUTOMOTIVE))
        idle()
        gate("car projection released")
    }

    private fun param(pkg: String, process: String, loader: ClassLoader) = XC_LoadPackage.LoadPackageParam().apply {
        packageName = pkg
        processName = process
        classLoader = loader
    }

    /**
     * filter with add yields only members not seen before, so each hook is printed once.
     */
    private fun printNewHooks(where: String) {
        val now = XposedBridge.hookedMethods().filter { shown.add(it) }
        println("hooks installed in $where:")
        now.forEach { println("  ${it.declaringClass.name}.${it.name}") }
    }

    /**
     * Only reads state; the verdict follows allowsSession alone, and the token is reported as set
     * or none.
     */
    private fun gate(moment: String) {
        val paid = PaidFeatureAccess.allowsSession()
        val token = ControlBroadcastAuth.tokenOrNull() != null
        val verdict = if (paid) "allowed" else "denied: no licence"
        println("session gate ($moment): paid features $verdict (epoch=${PaidFeatureAccess.projectionSessionEpoch()}, control token=${if (token) "set" else "none"})")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** system_server's part: an ActivityTaskSupervisor whose window hierarchy has no displays yet. */
private object SystemServer {
    /**
     * Reached through reflection because Unsafe has no public accessor.
     */
    private val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
        .apply { isAccessible = true }.get(null)

    /**
     * allocateInstance skips constructors, so every field stays at its default until set below.
     */
    private fun allocate(c: Class<*>): Any =
        unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, c)

    /**
     * A root container whose mChildren is an empty WindowList, so the supervisor sees no displays.
     */
    fun activityTaskSupervisor(loader: ClassLoader): Any {
        val wm = "com.android.server.wm."
        val root = allocate(Class.forName("${wm}RootWindowContainer", true, loader))
        val children = Class.forName("${wm}WindowList", true, loader).getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance()
        Class.forName("${wm}WindowContainer", true, loader).getDeclaredField("mChildren")
            .apply { isAccessible = true }.set(root, children)
        val supervisor = allocate(Class.forName("${wm}ActivityTaskSupervisor", true, loader))
        supervisor.javaClass.getDeclaredField("mRootWindowContainer").apply { isAccessible = true }.set(supervisor, root)
        return supervisor
    }
}

object HookExample {
    @JvmStatic
    fun main(args: Array<String>) {
        // Runs HookHost through JUnit, prints each failure's trace and exits with 0 on success and
        // 1 otherwise.
        val r = JUnitCore.runClasses(HookHost::class.java)
        r.failures.forEach { println(it.trace) }
        println(if (r.wasSuccessful()) "hooks example: OK" else "hooks example: FAILED")
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}

package com.pelrotia.engine.hook

import android.app.Application
import android.app.Instrumentation
import com.github.kyuubiran.ezxhelper.init.EzXHelperInit
import com.github.kyuubiran.ezxhelper.utils.hookBefore
import com.pelrotia.coreapi.version.AaHook
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The module's entry (named in assets/xposed_init). In system_server (package "android") it runs
 * [AndroidHook]; in the car-projection app it installs the session gate once the Application
 * exists, then loads the core hooks, reporting a degraded core when the product shape allows them
 * but they cannot load.
 */
class HookEntry : IXposedHookLoadPackage {
    private val coreStarted = AtomicBoolean(false)

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        when (lpparam.packageName) {
            "android" -> {
                EzXHelperInit.initHandleLoadPackage(lpparam)
                initHook(AndroidHook, lpparam)
            }
            AaHook.processMain -> {
                EzXHelperInit.initHandleLoadPackage(lpparam)
                Instrumentation::class.java
                    .getDeclaredMethod("callApplicationOnCreate", Application::class.java)
                    .hookBefore { param -> onApplication(param.args[0] as Application, lpparam) }
                log(TAG, "gearhead ${lpparam.processName}: waiting for the Application")
            }
        }
    }

    private fun initHook(hook: BaseHook, lpparam: XC_LoadPackage.LoadPackageParam) {
        // Once per process, even if the framework reports the package again.
        if (hook.isInit) return
        runCatching { hook.init(lpparam) }
            .onSuccess { hook.isInit = true }
            .onFailure { logw(TAG, "${hook.tagName} init failed", it) }
    }

    private fun onApplication(app: Application, lpparam: XC_LoadPackage.LoadPackageParam) {
        if (!coreStarted.compareAndSet(false, true)) return
        ProjectionSessionLifecycle.install(app, lpparam)
        val shape = ProjectionSessionLifecycle.productShape(app)
        if (!CoreHookLoader.load(app, shape, lpparam) && shape.loadsAdvancedCore) ProjectionSessionLifecycle.reportCoreDegraded(app)
    }

    private companion object {
        const val TAG = "KM_HookEntry"
    }
}

package com.pelrotia.engine.hook

import android.app.Application
import android.app.Instrumentation
import android.app.UiModeManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.coreapi.ControlBroadcastAuth
import com.pelrotia.coreapi.version.PaidFeatureAccess
import com.pelrotia.engine.IVirtualDisplayCreatedListener
import com.pelrotia.engine.MirrorService
import com.pelrotia.license.ProjectionSessionProvider
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class HookEntryTest {
    private val module = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A test-only session provider that answers what the test sets, for the steps that need a paid
     * (advanced) session or shape, which the App's own provider gives only with a licence.
     */
    class SessionProvider : ContentProvider() {
        val calls = mutableListOf<String>()
        var answer: (String) -> Bundle = { session(active = false, advanced = false) }
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            calls += method
            return answer(method)
        }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun systemServerEntryHooksLaunchOnDisplayAndAllowsOnlyTheProjectionDisplay() {
        HookEntry().handleLoadPackage(param("android", "android"))
        val launch = XposedBridge.hookedMethods().single { it.name == "isCallerAllowedToLaunchOnDisplay" }
        MirrorService::class.java.getDeclaredField("displayId").apply { isAccessible = true }.setInt(null, 7)
        val supervisor = activityTaskSupervisor()

        // The framework finds neither display and denies; only the projection display is let through.
        assertEquals(true, XposedBridge.handleHookedMethod(launch, supervisor, arrayOf(4242, 10123, 7, ActivityInfo())))
        assertEquals(false, XposedBridge.handleHookedMethod(launch, supervisor, arrayOf(4242, 10123, 8, ActivityInfo())))
    }

    @Test
    fun carAppSessionGateStartsDeniedStaysDeniedWhenInactiveAndFailsClosed() {
        // A grant left over from an earlier process must not survive the start.
        PaidFeatureAccess.setProjectionSession(9, true)
        ControlBroadcastAuth.setSessionToken("t".repeat(32))
        startCarApp()
        assertFalse(PaidFeatureAccess.allowsSession())
        assertNull(ControlBroadcastAuth.tokenOrNull())

        // The car connects; the App's own provider begins a session without advanced features (no licence).
        shadowOf(module).grantPermissions("android.permission.TOGGLE_AUTOMOTIVE_PROJECTION")
        val ui = module.getSystemService(UiModeManager::class.java)!!
        call("requestProjection", ui)
        assertNotNull(ControlBroadcastAuth.tokenOrNull())
        assertFalse(PaidFeatureAccess.allowsSession())

        // A provider that fails takes back even a granted (advanced, test-only) session.
        val provider = testProvider { session(active = true, advanced = true) }
        call("releaseProjection", ui)
        call("requestProjection", ui)
        assertEquals("begin", provider.calls.last())
        assertTrue(PaidFeatureAccess.allowsSession())
        provider.answer = { error("provider died") }
        module.contentResolver.notifyChange(ProjectionSessionProvider.SESSION_URI, null)
        idle()
        assertFalse(PaidFeatureAccess.allowsSession())
        assertNull(ControlBroadcastAuth.tokenOrNull())
    }

    @Test
    fun coreLoadsOnlyForTheShapeThatAllowsIt() {
        // Keys on disk, as a phone that was once activated keeps them.
        module.createDeviceProtectedStorageContext().getSharedPreferences("km_license", Context.MODE_PRIVATE).edit()
            .putString("device_priv_w", "AAAA").putString("core_key_wrapped", "AAAA").commit()
        fun loaderSays() = ShadowLog.getLogsForTag("KM_CoreLoader").map { it.msg }.also { ShadowLog.clear() }
        val refused = "core NOT loadable: product shape"

        // The App (no licence) is Basic: the shape is reported, no core loads and no missing core is reported.
        startCarApp()
        assertEquals("mode=Basic; mirror=disabled", ShadowLog.getLogsForTag("KM_AndroidAutoHook").single().msg)
        assertTrue(ShadowLog.getLogsForTag("KM_ProjectionSession").none { it.msg.startsWith("reported the missing advanced hooks") })
        assertTrue(loaderSays().single().startsWith(refused))
        // An unreadable shape counts as Basic.
        val basic = testProvider { session(active = false, advanced = false) }
        startCarApp()
        assertTrue(loaderSays().single().startsWith(refused))
        assertFalse("report_core_degraded" in basic.calls)
        // A Full shape with the mirror on (test-only) passes on to the keys and the core, which is
        // absent here, so the missing core is reported.
        val full = testProvider { session(active = false, advanced = false).apply { putString("shape", "mode=Full; mirror=enabled") } }
        startCarApp()
        assertTrue(loaderSays().none { it.startsWith(refused) })
        assertTrue("report_core_degraded" in full.calls)
    }

    @Test
    fun displayRequestBeforeSystemServerIsReadyIsAnsweredUnavailable() {
        val answers = mutableListOf<Pair<Int, Boolean>>()
        MirrorService.instance.onCreateDisplay(1280, 720, 160, object : IVirtualDisplayCreatedListener.Stub() {
            override fun onAvailableDisplay(displayId: Int, available: Boolean) {
                answers += displayId to available
            }
        })
        idle()
        assertEquals(listOf(Display.INVALID_DISPLAY to false), answers)
        assertFalse(MirrorService.instance.isProjectionReady)
    }

    @Test
    fun brokerIgnoresAMirrorBinderHandoffFromAProcessThatIsNotTheProjectionClient() {
        assertTrue(MirrorService.instance.mirrorBinderAcquired())
        assertTrue(ShadowLog.getLogsForTag("KM_Broker").any { it.msg.startsWith("ignoring mirror binder handoff from non-projection pid") })
    }

    private fun call(name: String, ui: UiModeManager) {
        val method = XposedBridge.hookedMethods().single { it.name == name }
        XposedBridge.handleHookedMethod(method, ui, arrayOf(UiModeManager.PROJECTION_TYPE_AUTOMOTIVE))
        idle()
    }

    /** The car app's :car process starts: the module is handed the package, then the Application is created. */
    private fun startCarApp() {
        resetInstalled()
        val car = "com.google.android.projection.gearhead"
        HookEntry().handleLoadPackage(param(car, "$car:car"))
        startApplication()
    }

    private fun testProvider(answer: (String) -> Bundle) = Robolectric.buildContentProvider(SessionProvider::class.java)
        .create(ProjectionSessionProvider.SESSION_URI.authority).get().also { it.answer = answer }

    /** ActivityThread's part: a fresh Application of the car app, attached and then created. */
    private fun startApplication() {
        val app = Application()
        Application::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(app, module.baseContext)
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        XposedBridge.handleHookedMethod(onCreate, Instrumentation(), arrayOf(app))
        idle()
    }

    private fun resetInstalled() {
        val installed = ProjectionSessionLifecycle::class.java.getDeclaredField("installed").apply { isAccessible = true }
        (installed.get(null) as AtomicBoolean).set(false)
    }

    private fun param(pkg: String, process: String) = XC_LoadPackage.LoadPackageParam().apply {
        packageName = pkg
        processName = process
        classLoader = module.classLoader
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private companion object {
        fun session(active: Boolean, advanced: Boolean) = Bundle().apply {
            putLong("epoch", if (active) 3 else 0)
            putBoolean("active", active)
            putBoolean("advanced_allowed", advanced)
            if (active) putString("control_token", "c".repeat(32))
        }

        /** system_server's ActivityTaskSupervisor with a window hierarchy that has no displays. */
        fun activityTaskSupervisor(): Any {
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            val allocate = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            val root = allocate.invoke(unsafe, Class.forName("com.android.server.wm.RootWindowContainer"))
            val children = Class.forName("com.android.server.wm.WindowList").getDeclaredConstructor()
                .apply { isAccessible = true }.newInstance()
            Class.forName("com.android.server.wm.WindowContainer").getDeclaredField("mChildren")
                .apply { isAccessible = true }.set(root, children)
            val supervisor = allocate.invoke(unsafe, Class.forName("com.android.server.wm.ActivityTaskSupervisor"))
            supervisor.javaClass.getDeclaredField("mRootWindowContainer").apply { isAccessible = true }.set(supervisor, root)
            return supervisor
        }
    }
}

package com.pelrotia.run.car

import android.app.ActivityTaskManager
import android.app.IActivityTaskManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.MirrorApi
import com.pelrotia.R
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.config.KeepAliveSeconds
import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.engine.MirrorService
import com.pelrotia.service.IShellManager
import com.pelrotia.service.ShellManagerService
import com.pelrotia.service.AaActivityService
import com.pelrotia.ui.aa.KmDisplayActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.io.File
import kotlin.system.exitProcess

/**
 * Does the car-projection app's part for the car screen, under Robolectric, with the app's own
 * MirrorService as system_server's side: binds the car activity service, starts the activity it
 * names, hands the projection view its surface, feeds car keys and a rotary turn, asks for the
 * recents overlay, then disconnects; prints what came back at each step (MirrorService's display,
 * the keys it injected, its log) and saves a screenshot (-Dshot).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w800dp-h480dp-land-mdpi", shadows = [SystemTasks::class, SystemInput::class])
class CarScreen {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private var logsShown = 0

    /** Prints the log lines of [SHOWN_TAGS] written since the last call. */
    private fun step(title: String) {
        repeat(10) { idle(); Thread.sleep(50) }
        println("== $title")
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag in SHOWN_TAGS }.forEach { println("   ${it.tag}: ${it.msg}${it.throwable?.let { t -> " ($t)" } ?: ""}") }
        logsShown = logs.size
    }

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The phone's apps: the car launcher (the projection's Home) and two apps.
        for ((pkg, label) in listOf("com.pelrotia.launcher" to "KM Launcher", "com.example.maps" to "Maps", "com.example.music" to "Music")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            val main = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // The user's Mirror tab choice: keep the display alive for 3 s after a disconnect.
        KmConfig.set(app, KeepAliveSeconds, 3)

        // 0. system_server is ready, and the hook publishes the app's own MirrorService through the
        // App's ShellManagerService broker (as MirrorBrokerPublisher does, calling as the system uid).
        MirrorService.systemReady()
        val broker = Robolectric.buildService(ShellManagerService::class.java).create().get()
            .onBind(Intent(ShellManagerService::class.java.name))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ShellManagerService::class.java), broker)
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        val published = IShellManager.Stub.asInterface(broker).publishMirrorManager(MirrorService.instance)
        ShadowBinder.setCallingUid(Process.myUid())
        println("publishMirrorManager(MirrorService) -> $published; projection ready=${MirrorApi.isProjectionReady()}")
        step("system_server publishes MirrorService")

        // 1. The car app binds the car activity service and starts the CarActivity it names.
        val service = Robolectric.buildService(AaActivityService::class.java).create().get()
        println("bound ${service.javaClass.name}: ${service.onBind(Intent()) != null}, car activity ${service.carActivity.name}")
        val car = Robolectric.buildActivity(service.carActivity).setup()
        val activity = car.get() as KmDisplayActivity
        step("car activity started")

        // 2. The car surface is ready: the projection view gets its surface and asks for the display.
        val display = activity.findViewById<TextureView>(R.id.tvDisplay)!!
        println("projection view ${display.javaClass.simpleName} ${display.width}x${display.height}")
        display.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), display.width, display.height)
        step("car surface available")
        val shown = (app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(MirrorService.displayId)
        println("MirrorService.displayId=${MirrorService.displayId}: ${shown?.name} ${Point().also { shown?.getRealSize(it) }}")
        val frozen = MirrorService.config
        println("MirrorService.config (the session the App froze): mirror_enabled=${MirrorEnabled.get(frozen)} keep_alive_seconds=${KeepAliveSeconds.get(frozen)}")

        // 3. Car keys and a rotary turn, the way the head unit delivers them.
        val now = SystemClock.uptimeMillis()
        for ((name, code) in listOf(
            "DPAD_DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "DPAD_CENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
            "BACK" to KeyEvent.KEYCODE_BACK,
            "MEDIA_NEXT" to KeyEvent.KEYCODE_MEDIA_NEXT,
            "F1" to KeyEvent.KEYCODE_F1,
        )) {
            val down = activity.onKeyDown(code, KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 2, 0))
            val up = activity.onKeyUp(code, KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, 2, 0))
            println("key $name -> ${if (down) "pressed on the projection" else "passed to Android Auto"} (key-up ${if (up) "consumed" else "passed"})")
        }
        // Android Auto's own BACK copy right after the real one (no time, no device).
        val copy = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
        println("key BACK (Android Auto's synthetic copy) -> consumed=$copy")
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, -2f) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val turn = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0)
        println("rotary turn -2 -> handled=${KmDisplayActivity.dispatchGenericMotion(activity, turn)}")
        step("car keys")

        // 4. The recents overlay: the car screen asks for it; the system lists the projection
        // display's tasks (the launcher, then Maps and Music).
        SystemTasks.list(MirrorService.displayId, "com.pelrotia.launcher", "com.example.maps", "com.example.music")
        MirrorApi.showRecents()
        step("recents asked for")
        val displayWindows = app.createDisplayContext(shown!!).getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(displayWindows).views
            .firstOrNull { it.findViewById<View>(R.id.rv_recent_task) != null }
        println("recents overlay shown=${overlay?.isAttachedToWindow == true}")

        println("---- car screen ----")
        dump(activity.window.decorView, 0)
        overlay?.let { dump(it, 0) }
        shot(activity.window.decorView, overlay, System.getProperty("shot")?.takeIf { it.isNotEmpty() } ?: "target/car-screen.png")

        // 5. Android Auto goes away: the car activity ends and the display is released.
        car.pause().stop().destroy()
        step("Android Auto disconnected (keep-alive of ${KmConfig.get(app, KeepAliveSeconds)}s set on the Mirror tab)")
        // The licence server refused, so the App froze a Basic session: its mirror switch is off,
        // no phone controller was installed, and there is no countdown to hold the display.
        println("MirrorService.displayId=${MirrorService.displayId}, projection ready=${MirrorApi.isProjectionReady()}")
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " text=\"$it\"" } ?: ""
        if (id != null || text.isNotEmpty()) println("  ".repeat(depth) + "${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private fun shot(root: View, overlay: View?, path: String) {
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        overlay?.takeIf { it.width > 0 }?.draw(canvas)
        val f = File(path).absoluteFile
        f.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bmp.width}x${bmp.height} -> $f")
    }
}

/** The log tags that each step prints: the car screen's calls to the mirror service, then that service's side. */
private val SHOWN_TAGS = setOf(
    "KM_AaMainFragment", "KM_MirrorManager", "KM_MirrorService", "KM_AaVirtualDisplayAdapter", "KM_RecentTaskLoader", "KM_DisplayWindow", "KM_ShellManager", "KM_Broker", "KM_Coroutine",
)

/**
 * The system's task list, which Robolectric's ActivityTaskManager leaves empty: the root tasks that
 * the example listed on a display, top first; every other call gets Robolectric's empty answer.
 */
@Implements(ActivityTaskManager::class)
class SystemTasks {
    companion object {
        private var listed = emptyList<ActivityTaskManager.RootTaskInfo>()

        fun list(displayId: Int, vararg packages: String) {
            listed = packages.mapIndexed { i, pkg ->
                ActivityTaskManager.RootTaskInfo().apply {
                    taskId = 40 + i
                    this.displayId = displayId
                    baseActivity = ComponentName(pkg, "$pkg.Main")
                    topActivity = baseActivity
                }
            }.reversed()
            println("system tasks on display $displayId: ${listed.joinToString { "#${it.taskId} ${it.topActivity!!.packageName}" }}")
        }

        @JvmStatic
        @Implementation
        fun getService(): IActivityTaskManager {
            val empty = ReflectionHelpers.createDeepProxy(IActivityTaskManager::class.java)
            return Proxy.newProxyInstance(IActivityTaskManager::class.java.classLoader, arrayOf(IActivityTaskManager::class.java)) { _, m, args ->
                if (m.name == "getAllRootTaskInfosOnDisplay") listed.filter { it.displayId == args[0] }
                else m.invoke(empty, *(args ?: emptyArray()))
            } as IActivityTaskManager
        }
    }
}

/** The system's input dispatch, which Robolectric answers without delivering: prints each injected key press. */
@Implements(InputManager::class)
class SystemInput : ShadowInputManager() {
    @Implementation
    public override fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
        if (event is KeyEvent && event.action == KeyEvent.ACTION_DOWN) println("   system input <- key ${event.keyCode} on display ${event.displayId}")
        return true
    }
}

object CarExample {
    @JvmStatic fun main(args: Array<String>) {
        val r = JUnitCore.runClasses(CarScreen::class.java)
        r.failures.forEach { println(it.trace) }
        println(if (r.wasSuccessful()) "car example: OK" else "car example: FAILED")
        exitProcess(if (r.wasSuccessful()) 0 else 1)
    }
}
